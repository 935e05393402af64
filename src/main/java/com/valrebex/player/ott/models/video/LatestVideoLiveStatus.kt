package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

/** The live state of a live event's latest video. */
data class LatestVideoLiveStatus(
    @SerializedName("latest_video_id") val latestVideoId: Long,
    @SerializedName("live_status") val liveStatus: LiveStatus?
)
