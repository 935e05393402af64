package com.valrebex.player.ott.models.video.metadata

/** A piece of metadata that videos can be searched by: [queryKey]=[queryValue]. */
interface SearchableMetadata {
    val queryKey: String
    val queryValue: String
}
