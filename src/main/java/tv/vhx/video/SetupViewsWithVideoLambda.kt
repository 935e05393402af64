/*
 * Fills the fragment's title views from a video, and both titles get its name. When the video has
 * a canonical collection, the parent title takes the parent's name, or the metadata parent name as
 * a fallback, and is hidden when that text is blank.
 */
package tv.vhx.video

import android.view.View
import tv.vhx.api.models.video.Video

class SetupViewsWithVideoLambda(private val fragment: VideoDetailFragment) : (Video) -> Unit {
  override fun invoke(video: Video) {
    video.canonicalCollection?.let { canonicalCollection ->
      fragment.metadata_parent_title?.text = canonicalCollection.parent?.name ?: video.metadata?.parentName

      // The click listener is attached only when the parent has an id.
      canonicalCollection.parent?.id?.also {
        fragment.metadata_parent_title?.setOnClickListener(SetupViewsTitleClickListener(it, canonicalCollection, this, video))
      }

      if (fragment.metadata_parent_title?.text.isNullOrBlank()) {
        fragment.metadata_parent_title?.visibility = View.GONE
      } else {
        fragment.metadata_parent_title?.visibility = View.VISIBLE
      }
    }

    fragment.video_info_title?.text = video.name
    fragment.collapsed_title?.text = video.name
  }
}
