package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** A HAL link. */
data class Link(@SerializedName("href") var href: String = "")
