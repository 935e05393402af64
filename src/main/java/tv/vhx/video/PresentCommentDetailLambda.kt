/*
 * Handles the action a comment detail screen reports: a permission request dispatches the COMMENT
 * authorized action on the fragment, a dismiss refreshes the pager adapter's comments when an
 * adapter exists, and any other action does nothing.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.comment.CommentDetailFragment

class PresentCommentDetailLambda(
  private val video: Video,
  private val fragment: VideoDetailFragment,
  private val comment: Comment
) : (CommentDetailFragment.Action) -> Unit {
  override fun invoke(action: CommentDetailFragment.Action) {
    when (action) {
      CommentDetailFragment.Action.REQUEST_PERMISSION -> {
        fragment.dispatchAuthorizedAction(VideoDetailFragment.AuthorizedAction.COMMENT)
      }
      CommentDetailFragment.Action.DISMISS -> {
        fragment.videoPagerAdapter?.refreshComments()
      }
      else -> {
      }
    }
  }
}
