package com.valrebex.player.ott.models.video.metadata

/** The collection (series, season...) a video belongs to. */
data class ParentMetadata(val id: Long?, val title: String?)
