/*
 * Shows a TV error screen with a title, a retry icon and a retry button, and runs the caller's
 * retryAction when the button is pressed. Each appearance setter stores its value in a field and
 * applies it to the views at once if they exist. onViewCreated applies the stored values again, so
 * setters work before or after the view is made. Pressing retry spins the icon without end, and
 * the animation callbacks hide the button and park focus on the root view meanwhile. stopLoading
 * lets the spin finish, which shows and refocuses the button.
 */
package tv.vhx.tv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class TvErrorFragment : Fragment(), Animation.AnimationListener {

    /**
     * Stored settings that onViewCreated reapplies; backgroundAlpha uses the drawable range 0 to
     * 255, where 255 is opaque.
     */
    private var preventFocusEscape: Boolean = false
    private var useWhiteIconAndText: Boolean = false
    private var backgroundColor: Int? = null
    private var backgroundAlpha: Int = 255

    private var container: ConstraintLayout? = null
    private var retryIcon: ImageView? = null
    private var title: TextView? = null
    private var retryButton: Button? = null

    var retryAction: () -> Unit = {}

    /**
     * Loaded lazily because it needs the fragment's context; the fragment is its listener, so
     * starting and ending the spin drive button visibility and focus.
     */
    private val animation: Animation by lazy {
        AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely).apply {
            setAnimationListener(this@TvErrorFragment)
        }
    }

    companion object {
        fun newInstance(
            retryAction: () -> Unit = {},
        ): TvErrorFragment {

            val fragment = TvErrorFragment()
            fragment.retryAction = retryAction

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_tv_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        retryIcon = view.findViewById(R.id.retryIcon)
        title = view.findViewById(R.id.title)
        retryButton = view.findViewById(R.id.retryButton)
        container = view.findViewById(R.id.container)
        // Applies an error code that was set before the view existed.
        errorCodeText?.let(::setErrorCodeText)

        retryButton?.setOnClickListener {
            // The same animation object is reused and stopLoading lowers its repeat count to 1, so
            // every retry restores INFINITE first.
            animation.repeatCount = Animation.INFINITE
            retryIcon?.startAnimation(animation)
            retryAction()
        }

        val buttonColor = ContextCompat.getColor(view.context, R.color.ias_button_color)
        retryButton?.setTextColor(ThemeManager.getTextColor(buttonColor))

        // A colour given to setBackgroundColor is used as it is. Without one, the background falls
        // back to the theme's appBackground attribute.
        val color = backgroundColor
        if (color != null) {
            view.setBackgroundColor(color)
        } else {
            view.setBackgroundColor(
                ThemeManager.getAttributeColor(view.context, R.attr.appBackground)
            )
        }

        // The branch above always sets a colour, so the background exists here.
        view.background.alpha = backgroundAlpha

        if (preventFocusEscape) {
            preventFocusEscape()
        }

        if (useWhiteIconAndText) {
            retryIcon?.setImageResource(R.drawable.icon_retry_white)
            title?.setTextColor(ContextCompat.getColor(title!!.context, R.color.white))
        }

        retryButton?.requestFocus()
    }

    override fun onAnimationStart(animation: Animation?) {
        // The root view takes focus before the button turns invisible, so D-pad focus stays on
        // this fragment while loading.
        view?.isFocusable = true
        view?.requestFocus()
        retryButton?.visibility = View.INVISIBLE
    }

    override fun onAnimationEnd(animation: Animation?) {
        retryButton?.visibility = View.VISIBLE
        // Giving focus back to the button needs the root view unfocusable again.
        view?.isFocusable = false
        retryButton?.requestFocus()
    }

    override fun onAnimationRepeat(animation: Animation?) {
        // Not used
    }

    private fun preventFocusEscapeFromView(view: View) {
        // Pointing every direction at the view's own id keeps D-pad navigation from leaving it.
        view.nextFocusRightId = view.id
        view.nextFocusLeftId = view.id
        view.nextFocusDownId = view.id
        view.nextFocusUpId = view.id
        view.nextFocusForwardId = view.id
    }

    fun stopLoading() {
        // A finite repeat count lets the running spin end, which fires onAnimationEnd; nothing
        // happens if the icon has no animation.
        retryIcon?.animation?.repeatCount = 1
    }

    fun setBackgroundAlpha(alpha: Int) {
        backgroundAlpha = alpha
        container?.background?.alpha = alpha
    }

    fun setBackgroundColor(color: Int) {
        backgroundColor = color
        container?.setBackgroundColor(color)
    }

    fun useWhiteIconAndText() {
        useWhiteIconAndText = true
        retryIcon?.setImageResource(R.drawable.icon_retry_white)
        title?.setTextColor(ContextCompat.getColor(title!!.context, R.color.white))
    }

    private var errorCodeText: String? = null

    /** Shows [text] (the failure's code) under the title; kept for the view when it comes later. */
    fun setErrorCodeText(text: String) {
        errorCodeText = text
        // For example, the text E42 gives the error title string, a newline, then E42.
        title?.text = "${getString(R.string.general_content_load_title_error)}\n$text"
    }

    fun preventFocusEscape() {
        preventFocusEscape = true
        // Locks both the root view and the button, each only if it already exists; onViewCreated
        // calls this again from the stored flag.
        view?.let { preventFocusEscapeFromView(it) }
        retryButton?.let { preventFocusEscapeFromView(it) }
    }

}
