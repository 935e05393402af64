/*
 * Binds a video's cast and crew to the fragment's list. With neither present, the current adapter
 * is cleared; otherwise a new adapter sends picked entries to metadata search.
 */
package tv.vhx.video

import androidx.recyclerview.widget.LinearLayoutManager
import tv.vhx.api.models.video.Video
import tv.vhx.video.metadata.MetadataAdapter

internal class SetupCastAndCrewLambda(val fragment: VideoDetailFragment) : (Video) -> Unit {

    override fun invoke(video: Video) {
        if (video.cast.isNullOrEmpty() && video.crew.isNullOrEmpty()) {
            (fragment.metadata_cast_and_crew?.adapter as? MetadataAdapter)?.clear()
        } else {
            fragment.metadata_cast_and_crew?.run {
                adapter = MetadataAdapter(video.cast, video.crew, CastCrewRunLambda(this@SetupCastAndCrewLambda, video))
                layoutManager = LinearLayoutManager(context)
                // Stops the list from scrolling on its own inside its parent.
                isNestedScrollingEnabled = false
            }
        }
    }
}
