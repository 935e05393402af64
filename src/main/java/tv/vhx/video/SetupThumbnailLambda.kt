/*
 * Makes the fragment's thumbnail view visible and loads the video's medium thumbnail through a
 * ThumbnailTarget. It returns Unit when the view exists and null otherwise.
 */
package tv.vhx.video

import android.content.Context
import android.view.View
import tv.vhx.api.models.video.Video
import tv.vhx.util.imaging.ImageHelper

internal class SetupThumbnailLambda(private val fragment: VideoDetailFragment) : (Video) -> Unit? {

    override fun invoke(video: Video): Unit? {
        fragment.video_thumbnail?.let { vt ->
            vt.visibility = View.VISIBLE
            val context: Context = vt.context
            ImageHelper.load(
                ThumbnailTarget(vt, context, this@SetupThumbnailLambda, video),
                video.thumbnail.medium)

            return Unit
        }
        return null
    }
}
