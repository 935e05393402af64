package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment

/** One comment of a video (its replies come with the comments issue). */
class CommentDetailFragment : BaseFragment() {

    enum class Action { REQUEST_PERMISSION, DISMISS }

    private var onDismiss: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = arguments?.getString(COMMENT_TEXT) }

    fun updateCommentPermissions() {}

    override fun onDestroy() {
        super.onDestroy()
        onDismiss?.invoke()
    }

    companion object {
        private const val COMMENT_TEXT = "CommentDetailFragment.CommentText"

        fun newInstance(video: Video, comment: Comment, onDismiss: () -> Unit) = CommentDetailFragment().apply {
            this.onDismiss = onDismiss
            arguments = Bundle().apply {
                putLong("CommentDetailFragment.CommentVideoId", video.id)
                putString(COMMENT_TEXT, comment.content)
            }
        }
    }
}
