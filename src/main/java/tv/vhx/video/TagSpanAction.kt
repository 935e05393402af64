package tv.vhx.video

import android.view.View
import com.valrebex.player.ott.models.video.metadata.Tag

/** A tap on one of the video's tags searches the catalogue for it. */
internal class TagSpanAction(private val tag: Tag, private val outer: SetupTagsLambda) : (View) -> Unit {
    override fun invoke(view: View) = outer.fragment.showMetadataSearch(tag)
}
