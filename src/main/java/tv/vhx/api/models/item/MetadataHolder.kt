package tv.vhx.api.models.item

import tv.vhx.api.models.video.VideoMetadata

/** An item with descriptive metadata (cast, crew, genres, tags). */
interface MetadataHolder {
    val metadata: VideoMetadata?

    /** True when some metadata can be tapped to search by it. */
    val hasInteractiveMetadata: Boolean
        get() = metadata?.run { !cast.isNullOrEmpty() || !crew.isNullOrEmpty() || !genres.isNullOrEmpty() || !tags.isNullOrEmpty() } == true
}
