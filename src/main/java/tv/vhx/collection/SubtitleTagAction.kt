package tv.vhx.collection

import android.view.View
import com.valrebex.player.ott.models.video.metadata.Tag

/** A tap on a tag in a collection's subtitle searches the catalogue for that tag. */
class SubtitleTagAction(
    private val tag: Tag,
    private val fragment: CollectionFragment,
    @Suppress("unused") private val tags: List<CharSequence>
) : (View) -> Unit {
    override fun invoke(view: View) = fragment.showMetadataSearch(tag)
}
