package com.valrebex.player.ott.models.video

import com.google.gson.annotations.SerializedName

enum class LiveStatus(val value: String) {
    @SerializedName("pending") PENDING("pending"),
    @SerializedName("started") STARTED("started"),
    @SerializedName("disconnected") DISCONNECTED("disconnected"),
    @SerializedName("ended") ENDED("ended");

    companion object {
        fun fromString(value: String?): LiveStatus? = entries.find { it.value == value }
    }
}
