/*
 * Shows one comment thread stacked over the video page. Once the view exists, it loads the thread
 * from the parent fragment's CommentsViewModel, lists the comment followed by its replies, and
 * adds a CommentBox set to reply to that comment. Posting a reply, or any successful comment
 * action, reloads the thread. Permission requests and the fragment's destruction are reported
 * through onAction.
 */
package tv.vhx.comment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.paging.PagingData
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.util.ui.theme.ThemeManager

/** A comment's thread over the video page: the comment, its replies, and a box to reply. */
class CommentDetailFragment : BaseFragment() {

    enum class Action { REQUEST_PERMISSION, DISMISS }

    private var video: Video? = null
    private var onAction: ((Action) -> Unit)? = null
    private var commentBox: CommentBox? = null
    /**
     * Row taps are ignored here. Other actions go through handleCommentAction and reload the
     * thread when they succeed.
     */
    private val adapter = CommentsAdapter { action -> if (action !is CommentAction.Select) handleCommentAction(viewModel(), action) { load() } }

    /**
     * Keyed by the parent fragment and the video id, which gives the same instance the video
     * page's comment list uses.
     */
    private fun viewModel() = CommentsViewModel.of(requireParentFragment(), requireArguments().getLong(VIDEO_ID))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        CommentsView(inflater.context).apply {
            isClickable = true
            setBackgroundColor(ThemeManager.getAppBackgroundColor(context))
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // video is set only by newInstance and is not saved in the arguments. A recreated fragment
        // finds it null and pops itself.
        val video = video ?: return run { parentFragmentManager.popBackStack() }
        view.findViewById<TextView>(R.id.comments_title).setText(R.string.comments_replies_title)
        view.findViewById<View>(R.id.comments_sort).visibility = View.GONE
        view.findViewById<View>(R.id.comments_close_button).apply {
            visibility = View.VISIBLE
            setOnClickListener { parentFragmentManager.popBackStack() }
        }
        view.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.comment_list).adapter = adapter
        commentBox = CommentBox(view.context).apply {
            // Replies go to this thread's comment, through the parent fragment's view model.
            replyTo = requireArguments().getLong(COMMENT_ID)
            viewModelOwner = requireParentFragment()
            findViewById<TextView>(R.id.comment_box_input).setHint(R.string.comments_reply_hint)
            configureForVideo(video) { action ->
                if (action is CommentBox.Action.CommentPosted) load() else onAction?.invoke(Action.REQUEST_PERMISSION)
            }
        }
        view.findViewById<ViewGroup>(R.id.comments_box_container).addView(commentBox)
        load()
    }

    private fun load() {
        viewLifecycleOwner.lifecycleScope.launch {
            // If loading fails, the list keeps what it showed.
            val thread = runCatching { viewModel().thread(requireArguments().getLong(COMMENT_ID)) }.getOrNull() ?: return@launch
            // Replies are copied with isReply set, so rows indent them and leave out their reply
            // count and reply label.
            adapter.submitData(PagingData.from(listOf(thread) + thread.replies.map { it.copy(isReply = true) }))
        }
    }

    /**
     * The host calls this after permission is granted, to unlock the box and open the keyboard.
     */
    fun updateCommentPermissions() {
        commentBox?.updateCommentBoxPermissions()
        commentBox?.showKeyboard()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Tells the host the thread has closed.
        onAction?.invoke(Action.DISMISS)
    }

    companion object {
        private const val VIDEO_ID = "CommentDetailFragment.CommentVideoId"
        private const val COMMENT_ID = "CommentDetailFragment.CommentId"

        /**
         * video and onAction are kept only in fields, while the ids go in the Bundle.
         */
        fun newInstance(video: Video, comment: Comment, onAction: (Action) -> Unit) = CommentDetailFragment().apply {
            this.video = video
            this.onAction = onAction
            arguments = Bundle().apply {
                putLong(VIDEO_ID, video.id)
                putLong(COMMENT_ID, comment.id)
            }
        }
    }
}
