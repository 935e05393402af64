package com.valrebex.player.ott.models.video.metadata

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.video.Metadata

data class CastMember(@SerializedName("name") override val name: String) : Metadata() {
    override val queryKey: String get() = "cast"
}
