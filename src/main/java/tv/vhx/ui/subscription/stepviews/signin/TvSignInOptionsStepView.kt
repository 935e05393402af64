/*
 * Lets a TV user choose between activation-code and password sign-in through two focusable
 * buttons. Focusing a button records selectedMode and swaps the description. The activation mode
 * shows a styled SpannableString with the activation URL and code, and the password mode shows a
 * string resource. Clicking reports the chosen mode through onSelectedMode. After the first layout
 * pass the URL text size is shrunk to fit the description width and the activation description is
 * built. updateActivationCode later rebuilds it with a code and shows it only while activation
 * mode is selected. sideMenuVisible slides the content view horizontally in or out.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import tv.vhx.R
import tv.vhx.extension.removeHttp
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

class TvSignInOptionsStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Scale for the blank separator lines relative to the description's text size; e.g. 40 px
         * text gives 28 px blank lines.
         */
        private const val EMPTY_LINE_SIZE_FACTOR = 0.7
    }

    sealed class SignInMode {
        object ActivationCode : SignInMode()
        object Password : SignInMode()
    }

    var onSelectedMode: ((SignInMode) -> Unit)? = null

    val tvDescriptionTextView by lazy { findViewById<TextView>(R.id.subscription_step_description) }

    private val activationModeTitleText: String by lazy { context.getString(R.string.subscription_sign_in_activation_title_text) }

    /**
     * The URL without its scheme; it is shown on its own line and is the text measured by
     * measureUrlTextSize.
     */
    private val activationUrl: String = Branded.activateUrl
        .removePrefix("http://")
        .removePrefix("https://")

    /**
     * Pixel size for the URL line, set by measureUrlTextSize; it stays 0 until the first layout
     * pass.
     */
    private var urlTextSize = 0f
    private var activationModeDescriptionText: SpannableString? = null

    private var selectedMode: SignInMode = SignInMode.ActivationCode

    private var activationLinkButton: View? = null
    private var passwordButton: View? = null

    /**
     * The getter follows visibility, which showActionButtons sets to VISIBLE when its animation
     * starts and the animated hide sets to INVISIBLE when its animation ends.
     */
    var sideMenuVisible: Boolean
        get() = contentView.visibility == View.VISIBLE
        set(value) {
            if (value) {
                showActionButtons()
            } else {
                hideActionButtons()
            }
        }

    init {
        setTitle(R.string.subscription_sign_in_title_text)

        val titleTextView = findViewById<TextView>(R.id.subscription_step_title)

        findViewById<View>(R.id.activation_code_button)?.apply {
            setOnClickListener { onButtonPressed(it) }
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectedMode = SignInMode.ActivationCode
                    // The activation description starts with its own title text, so the title view
                    // is collapsed to zero height while it is shown.
                    titleTextView?.apply { layoutParams = layoutParams?.apply { height = 0 } }
                    // Before the first layout pass no activation description exists yet, so the
                    // current description is kept.
                    if (activationModeDescriptionText != null) {
                        description = activationModeDescriptionText
                    }
                }
            }
        }.also { activationLinkButton = it }

        findViewById<View>(R.id.password_button)?.apply {
            visibility = if (Branded.hasPassword) View.VISIBLE else View.INVISIBLE
            setOnClickListener { onButtonPressed(it) }
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) {
                    selectedMode = SignInMode.Password
                    // Restores the title's height, since the password description has no title
                    // line of its own.
                    titleTextView.layoutParams = titleTextView.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
                    setDescription(R.string.subscription_sign_in_activation_password_description_text)
                }
            }
        }.also { passwordButton = it }

        // The view's width is only known after layout, so the listener waits for the first global
        // layout, measures the URL size and builds the description with an empty code, then
        // removes itself to run once.
        tvDescriptionTextView.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                measureUrlTextSize()
                updateActivationCode()
                tvDescriptionTextView.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })
    }

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_sign_in_mode, container)
    }

    override fun showActionButtons() {
        contentView
            .animate()
            .setInterpolator(AccelerateDecelerateInterpolator())
            .translationX(0f)
            .withStartAction {
                contentView.visibility = View.VISIBLE
            }
            .start()
    }

    override fun hideActionButtons(animate: Boolean, onEndAction: () -> Unit) {
        // Only a fully shown panel (translationX 0) is hidden; if it is mid-slide or already
        // hidden, nothing happens and onEndAction is not called.
        if (contentView.translationX == 0f) {
            if (animate) {
                contentView
                    .animate()
                    .setInterpolator(AccelerateDecelerateInterpolator())
                    .translationX(contentView.width.toFloat())
                    .withEndAction {
                        contentView.visibility = View.INVISIBLE
                        onEndAction()
                    }
                    .start()
            } else {
                super.hideActionButtons(animate, onEndAction)
            }
        }
    }

    private fun measureUrlTextSize() {
        val paint = Paint().apply {
            typeface = tvDescriptionTextView.typeface
            textSize = resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size).toFloat()
        }
        // Starting from the dimension value, the size drops by one unit per pass and is converted
        // as sp through the display metrics until the measured URL fits the description view's
        // width.
        var sizeSp = resources.getDimension(R.dimen.tv_ias_step_view_activation_code_size)
        while (paint.measureText(activationUrl) > tvDescriptionTextView.width) {
            sizeSp -= 1f
            paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp, resources.displayMetrics)
        }
        urlTextSize = paint.textSize
    }

    private fun onButtonPressed(view: View) {
        val mode: SignInMode = when(view.id) {
            R.id.activation_code_button -> SignInMode.ActivationCode
            R.id.password_button -> SignInMode.Password
            else -> SignInMode.Password
        }
        onSelectedMode?.invoke(mode)
    }

    /**
     * Creates and styles the description text for the current step.
     */
    private fun updateActivationCodeDescription(activationCode: String, resizeCodeText: Boolean = true) {
        val stepOneText = context.getString(R.string.subscription_sign_in_activation_step_1_description_text)
        val stepTwoText = context.getString(R.string.subscription_sign_in_activation_step_2_description_text)
        val helpDescription = context.getString(R.string.subscription_sign_in_activation_help_description_text, Branded.helpUrl.removeHttp())
        // The regex matches every character except the last and appends a space, e.g. "AB12"
        // becomes "A B 1 2".
        val spacedActivationCode = if (resizeCodeText) activationCode.replace(".(?!$)".toRegex(), "$0 ") else activationCode
        // Sections in order: title, blank line, step one, URL, blank line, step two, code, blank
        // line, help text.
        val fullText = "$activationModeTitleText\n\n$stepOneText\n$activationUrl\n\n$stepTwoText\n$spacedActivationCode\n\n$helpDescription"

        val descriptionText = SpannableString(fullText)
        val descriptionTextColor = if (Branded.tvIasGateTextColor != Color.BLACK) {
            ContextCompat.getColor(context, R.color.white_60)
        } else {
            ContextCompat.getColor(context, R.color.black_60)
        }

        // Get default size from xml layout to apply a scale on smaller sections of text
        val textSize = tvDescriptionTextView.textSize.toDouble()
        // Each section is found with indexOf from the previous end, so matching text in an earlier
        // section is skipped; end adds one to also cover the section's trailing newline.
        var start = activationModeTitleText.length
        var end = 0
        val smallerTextSize = (textSize * EMPTY_LINE_SIZE_FACTOR).toInt()
        var size = smallerTextSize

        start = fullText.indexOf(stepOneText, start)
        // A span of one character before a section covers the preceding newline, which shrinks the
        // blank line above it to smallerTextSize.
        descriptionText.setSpan(AbsoluteSizeSpan(size), start - 1, start, 0)
        end = stepOneText.length + start + 1
        descriptionText.setSpan(ForegroundColorSpan(descriptionTextColor), start, end, 0)

        // The URL line gets the size fitted by measureUrlTextSize.
        start = fullText.indexOf(activationUrl, end)
        end = activationUrl.length + start + 1
        descriptionText.setSpan(AbsoluteSizeSpan(urlTextSize.toInt()), start, end, 0)

        start = fullText.indexOf(stepTwoText, end)
        descriptionText.setSpan(AbsoluteSizeSpan(size), start - 1, start, 0)
        end = stepTwoText.length + start + 1
        descriptionText.setSpan(ForegroundColorSpan(descriptionTextColor), start, end, 0)

        // With an empty code, indexOf returns end itself, so the code span is empty apart from the
        // newline that follows.
        start = fullText.indexOf(spacedActivationCode, end)
        end = spacedActivationCode.length + start + 1
        // An unspaced code keeps the description's default size.
        if (resizeCodeText) {
            size = context.resources.getDimensionPixelSize(R.dimen.tv_ias_step_view_activation_code_size)
            descriptionText.setSpan(AbsoluteSizeSpan(size), start, end, 0)
        }

        start = fullText.indexOf(helpDescription, end)
        size = smallerTextSize
        descriptionText.setSpan(AbsoluteSizeSpan(size), start - 1, start, 0)
        // The help color runs to the end of the text.
        end = fullText.length
        descriptionText.setSpan(ForegroundColorSpan(descriptionTextColor), start, end, 0)

        // The text is only stored here; updateActivationCode and the activation button's focus
        // handler decide when it is displayed.
        activationModeDescriptionText = descriptionText
    }

    /**
     * Builds a description that includes the activation URL and the given activation code
     * along with instructions to acquire the activation code, and shows it when the
     * activation code mode is selected.
     *
     * @param activationCode the TV activation code to display in the description
     */
    fun updateActivationCode(activationCode: String = "", resizeCodeText: Boolean = true) {
        updateActivationCodeDescription(activationCode, resizeCodeText)
        // While password mode is selected, its description stays; the rebuilt text appears the
        // next time the activation button gains focus.
        if (selectedMode == SignInMode.ActivationCode) {
            description = activationModeDescriptionText
        }
    }
}
