/*
 * Provides a comment input that works in one of two modes. In video mode, set up by
 * configureForVideo, the box checks sign-in and access itself and posts through the video's
 * CommentsViewModel. In state mode, set up by setState, a host State controls visibility and
 * permission, and every request goes to the host as a CommentBoxAction. Once a State is given, it
 * decides every permission check and every submit. Focusing the field and submitting both pass
 * through hasPermission, and ask for permission instead when it is false.
 */
package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.extension.hideKeyboard
import tv.vhx.permission.PermissionManager
import tv.vhx.util.ToastHelper

/**
 * The field that posts a comment. Under a video ([configureForVideo]) it posts to the video's comments (or replies
 * to [replyTo]); in live chat and Q&A its host renders a [State] and posts what [CommentBoxAction.Post] hands over.
 */
open class CommentBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * Video-mode results: Forbidden for a signed-in viewer without access, RequestPermission for a
     * signed-out viewer, and CommentPosted after a successful post.
     */
    sealed class Action {
        object Forbidden : Action()
        object RequestPermission : Action()
        object CommentPosted : Action()
    }

    /**
     * State-mode requests. RequestPermission carries a continuation that rechecks permission and
     * opens the keyboard once access is granted.
     */
    sealed class CommentBoxAction {
        class Post(val content: String, val askAnonymously: Boolean = false) : CommentBoxAction()
        class RequestPermission(val onPermissionGranted: () -> Unit) : CommentBoxAction()
        object RequestUserName : CommentBoxAction()
    }

    /**
     * isEnabled is the whole permission answer in state mode, and onAction receives every request
     * from the box.
     */
    data class State(
        val isVisible: Boolean = true,
        val hint: String = "",
        val isEnabled: Boolean = false,
        val isReplying: Boolean = false,
        val isPosting: Boolean = false,
        val isMentionButtonVisible: Boolean = false,
        val isSubmitButtonVisible: Boolean = true,
        val isAnonymousVisible: Boolean = false,
        val onAction: (CommentBoxAction) -> Unit = {}
    )

    protected val input: EditText
    private val anonymous: CheckBox
    private val progress: ProgressBar
    private val submit: TextView
    /**
     * Non-null puts the box in state mode. Nothing resets it to null.
     */
    private var state: State? = null
    private var video: Video? = null
    private var callback: ((Action) -> Unit)? = null

    /** A reply to this comment (the comment detail's box), else a comment on the video. */
    var replyTo: Long? = null

    /** Keeps the video's [CommentsViewModel]: the video page this box is on, unless its host names another. */
    var viewModelOwner: ViewModelStoreOwner? = null

    init {
        View.inflate(context, R.layout.comment_box, this)
        input = findViewById(R.id.comment_box_input)
        anonymous = findViewById(R.id.comment_box_anonymous)
        progress = findViewById(R.id.comment_box_progress)
        submit = findViewById(R.id.comment_box_submit)
        // A subclass hint applies at creation; a later State with a non-empty hint replaces it.
        defaultHint?.let { input.setHint(it) }
        submit.setOnClickListener { submit() }
        // The Send key submits and returns true to consume the event. Other editor actions return
        // false and keep their default handling.
        input.setOnEditorActionListener { _, actionId, _ -> (actionId == EditorInfo.IME_ACTION_SEND).also { if (it) submit() } }
        // Gaining focus without permission asks for it instead of letting the viewer type.
        input.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && !hasPermission()) requestPermission() }
    }

    /** The hint of a box whose host gives none. */
    protected open val defaultHint: Int? get() = null

    /**
     * Needed before a video-mode post. Without a video or a State, hasPermission is false and
     * submit never posts.
     */
    fun configureForVideo(video: Video, callback: (Action) -> Unit) {
        this.video = video
        this.callback = callback
        updateCommentBoxPermissions()
    }

    /**
     * The field can take focus only with permission. Call this again after sign-in or a permission
     * change so the field unlocks.
     */
    fun updateCommentBoxPermissions() {
        input.isFocusableInTouchMode = hasPermission()
        input.isFocusable = hasPermission()
    }

    fun showKeyboard() {
        input.requestFocus()
        context.getSystemService(InputMethodManager::class.java)?.showSoftInput(input, 0)
    }

    /**
     * While isPosting is true, the spinner replaces the submit button and the field is disabled.
     */
    fun setState(state: State) {
        this.state = state
        isVisible = state.isVisible
        // An empty hint keeps the hint already shown.
        if (state.hint.isNotEmpty()) input.hint = state.hint
        anonymous.isVisible = state.isAnonymousVisible
        submit.isVisible = state.isSubmitButtonVisible && !state.isPosting
        progress.isVisible = state.isPosting
        input.isEnabled = !state.isPosting
        updateCommentBoxPermissions()
    }

    /**
     * A State decides alone. Otherwise the viewer must be signed in and have access to the video;
     * with neither a State nor a video, the result is false.
     */
    private fun hasPermission(): Boolean = state?.isEnabled ?: (video?.let { VHXApplication.preferences.isLoggedIn && PermissionManager.hasPermission(it) } ?: false)

    private fun requestPermission() {
        // State mode hands the request to the host and stops; video mode continues below.
        state?.let { it.onAction(CommentBoxAction.RequestPermission { updateCommentBoxPermissions(); showKeyboard() }); return }
        // Dropping focus stops the box from asking again while it keeps focus.
        input.clearFocus()
        callback?.invoke(if (VHXApplication.preferences.isLoggedIn) Action.Forbidden else Action.RequestPermission)
    }

    private fun submit() {
        val content = input.text.toString().trim()
        // Permission is checked before emptiness, so a viewer without permission is asked even
        // when the field is empty.
        if (!hasPermission()) return requestPermission()
        if (content.isEmpty()) return
        state?.let { state ->
            if (VHXApplication.preferences.userName.isNullOrBlank()) return state.onAction(CommentBoxAction.RequestUserName)
            // A viewer with no user name is asked for one and the text stays. The anonymous flag
            // counts only while the checkbox is shown, and the field clears as soon as the text is
            // handed over.
            state.onAction(CommentBoxAction.Post(content, anonymous.isVisible && anonymous.isChecked))
            input.text.clear()
            return
        }
        // Video mode needs a host fragment for its lifecycle scope; outside a fragment nothing is
        // posted.
        val owner = runCatching { findFragment<Fragment>() }.getOrNull() ?: return
        // The view model comes from viewModelOwner when it is set, so a reply goes through the
        // same instance as the video page's list.
        val viewModel = video?.let { CommentsViewModel.of(viewModelOwner ?: owner, it.id) } ?: return
        progress.isVisible = true
        submit.isVisible = false
        // The post runs in the fragment's lifecycle scope and ends with it.
        owner.lifecycleScope.launch {
            val posted = viewModel.post(content, replyTo)
            progress.isVisible = false
            submit.isVisible = true
            // Only a successful post clears the text and hides the keyboard. After a failure the
            // text stays for another try.
            if (posted) {
                input.text.clear()
                input.hideKeyboard()
                callback?.invoke(Action.CommentPosted)
            } else {
                ToastHelper.showToast(context, R.string.comments_action_failed_text)
            }
        }
    }
}

/** The box that asks a question in a live event's Q&A, optionally without the asker's name. */
class QnACommentBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : CommentBox(context, attrs) {
    /**
     * Q&A boxes start with the question hint unless a State supplies another.
     */
    override val defaultHint: Int get() = R.string.comments_question_hint
}
