package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

/** A searchable entry of an item's metadata: a cast or crew member, a genre or a tag. */
abstract class Metadata : SearchableMetadata {
    abstract val name: String

    /** What a metadata search looks for. */
    val value: String get() = name

    override val queryValue: String get() = name
}
