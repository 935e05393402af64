package com.valrebex.player.ott.models

import com.google.gson.annotations.SerializedName

/**
 * An item's pictures in each aspect ratio; 16:14 is the featured rows' full takeover.
 */
data class Thumbnails(
    @SerializedName("aspect_ratio_16_9") var aspectRatio16by9: Thumbnail? = null,
    @SerializedName("aspect_ratio_2_3") var aspectRatio2by3: Thumbnail? = null,
    @SerializedName("aspect_ratio_1_1") var aspectRatio1by1: Thumbnail? = null,
    @SerializedName("aspect_ratio_16_14") var aspectRatio16by14: Thumbnail? = null
)
