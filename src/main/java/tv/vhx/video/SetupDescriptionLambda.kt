/*
 * Sets up the fragment's expandable description for a video. With a blank plain-text description
 * and no tags, cast or crew, it hides the description and the view-less link. Otherwise it shows
 * the HTML description. An always-expanded view also shows the metadata container, while a
 * collapsible one is capped at three lines and passes the same flags to DescriptionStateAction and
 * DescriptionClickAction.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.video.Video

internal class SetupDescriptionLambda(private val fragment: VideoDetailFragment) : (Video) -> Unit {

    override fun invoke(video: Video) {
        val itemDescription = with(video) {
            video as Item
        }

        val descriptionEmpty = itemDescription.getDescriptionPlainText().isBlank()
        val videoDescription = fragment.video_expandable_description
        // A missing description view counts as not always expanded.
        val alwaysExpanded = videoDescription?.alwaysExpanded ?: false
        val metadataPopulated = !(video.tags.isNullOrEmpty() && video.cast.isNullOrEmpty() && video.crew.isNullOrEmpty())

        if (descriptionEmpty && !metadataPopulated) {
            fragment.video_expandable_description?.visibility = View.GONE
            fragment.view_less_textview?.visibility = View.GONE
        } else {
            videoDescription?.run {
                // Example: a collapsible view on a video with tags gives true, while an
                // always-expanded view, or a video without tags, cast and crew, gives false.
                ellipsizeAlways = !alwaysExpanded && metadataPopulated
                setDescriptionHtml(itemDescription.getDescriptionHtml())
                visibility = View.VISIBLE

                if (alwaysExpanded) {
                    fragment.metadata_container?.visibility = View.VISIBLE
                    fragment.view_less_textview?.visibility = View.GONE
                } else {
                    maxLines = 3
                    setOnViewStateChange(DescriptionStateAction(this, this@SetupDescriptionLambda, alwaysExpanded, metadataPopulated, video, descriptionEmpty))
                    fragment.view_less_textview?.setOnClickListener(DescriptionClickAction(this@SetupDescriptionLambda, alwaysExpanded, metadataPopulated, video, descriptionEmpty))
                }
            }
        }
    }
}
