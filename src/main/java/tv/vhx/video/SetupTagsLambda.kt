/*
 * Shows a video's tags as one comma-separated line, with each tag name carrying a clickable
 * TagSpanAction span. It hides both the tags title and the text when there are no tags.
 */
package tv.vhx.video

import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.View
import tv.vhx.api.models.video.Video
import tv.vhx.util.ClickableTextSpan

internal class SetupTagsLambda(val fragment: VideoDetailFragment) : (Video) -> Unit {

    override fun invoke(video: Video) {
        if (video.tags.isNullOrEmpty()) {
            fragment.tags_metadata_title?.visibility = View.GONE
            fragment.tags_metadata?.visibility = View.GONE
        } else {
            fragment.tags_metadata_title?.visibility = View.VISIBLE

            val tags = arrayListOf<CharSequence>()
            video.tags?.forEach { tag ->
                val span = ClickableTextSpan(TagSpanAction(tag, this@SetupTagsLambda))
                val spannableString = SpannableString(tag.name)

                spannableString.run {
                    setSpan(span, 0, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }

                tags.add(spannableString)
            }

            fragment.tags_metadata?.run {
                // joinTo puts a comma and space between tags and keeps each span. The link
                // movement method is what lets the text view pass taps to those spans.
                text = SpannedString(tags.joinTo(SpannableStringBuilder()))
                movementMethod = LinkMovementMethod.getInstance()
                visibility = View.VISIBLE
            }
        }
    }
}
