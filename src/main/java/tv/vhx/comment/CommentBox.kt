package tv.vhx.comment

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager

/** The comment field under a video (comments come with their own issue; this form asks for permission and shows the keyboard). */
class CommentBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    sealed class Action {
        object Forbidden : Action()
        object RequestPermission : Action()
        object CommentPosted : Action()
    }

    private val field = EditText(context).apply { setHint(R.string.video_comment_box_hint) }
    private var callback: ((Action) -> Unit)? = null

    init {
        addView(field)
        field.setOnFocusChangeListener { _, hasFocus -> if (hasFocus && !PermissionManager.hasPermission()) callback?.invoke(Action.RequestPermission) }
    }

    fun configureForVideo(video: Video, callback: (Action) -> Unit) {
        this.callback = callback
        updateCommentBoxPermissions()
    }

    fun updateCommentBoxPermissions() {
        field.isFocusableInTouchMode = PermissionManager.hasPermission()
    }

    fun showKeyboard() {
        field.requestFocus()
        context.getSystemService(InputMethodManager::class.java)?.showSoftInput(field, 0)
    }
}
