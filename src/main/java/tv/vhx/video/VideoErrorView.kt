/*
 * Starts hidden. showAs records the error type, shows its message and makes the view visible,
 * while hide clears both. The retry button hides the view before running the caller's action.
 */
package tv.vhx.video

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/** The message over the player when playback fails, with a retry button. */
class VideoErrorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Each type maps to the string resource shown as its message.
     */
    enum class ErrorType(val message: Int) {
        TIMEOUT(R.string.video_player_errors_timeout_message_error),
        CAST_DRM(R.string.video_player_errors_cast_drm_message_error),
        CAST(R.string.video_player_errors_cast_message_error),
        NETWORK(R.string.general_no_network_error),
        GENERIC(R.string.video_player_errors_generic_message_error)
    }

    private var errorType: ErrorType? = null
    private val message = TextView(context).apply { setTextColor(Color.WHITE); gravity = Gravity.CENTER }
    private val retry = Button(context).apply { setText(R.string.video_player_errors_retry_button) }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.BLACK)
        addView(message)
        addView(retry)
        visibility = GONE
    }

    /**
     * Null while the view is hidden, so it also tells whether an error is showing.
     */
    fun getErrorType(): ErrorType? = errorType

    fun showAs(type: ErrorType) {
        errorType = type
        message.setText(type.message)
        visibility = VISIBLE
    }

    fun hide() {
        errorType = null
        visibility = GONE
    }

    fun setActionPressed(action: () -> Unit) {
        // Hiding comes first, so the action can show a new error without it being hidden
        // afterwards.
        retry.setOnClickListener { hide(); action() }
    }
}
