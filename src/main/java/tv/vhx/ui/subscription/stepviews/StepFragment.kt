/*
 * Base screen for subscription steps: it inflates one shared step layout with a title, a
 * description, an optional logo and a disclaimer, and places each subclass's own views inside
 * contentView through createContentView. onViewCreated resets the progress bar, sets text colors
 * on TV, applies the no-logo constraints and only then calls createContentView, so subclasses
 * build on views that already exist. showLoading and hideLoading share the isLoading flag with a
 * delayed progress-bar reveal. On TV, action buttons fade out and back in around updates, and
 * steps report events to a parent as fragment results under a single key.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.view.isVisible
import androidx.fragment.app.setFragmentResult
import com.commit451.gitlab.util.InternalLinkMovementMethod
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.extension.linkify
import tv.vhx.tv.home.library.TvLibraryEmptyFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.ui.WebViewActivity

/**
 * Subclasses must supply createContentView; the other open members have defaults that subclasses
 * may override.
 */
abstract class StepFragment : BaseFragment() {

    /**
     * Cleared in onDestroy, so any subscription a subclass adds here ends with the fragment; clear
     * leaves the container usable for later additions.
     */
    protected val compositeDisposable = CompositeDisposable()
    /**
     * Milliseconds that showLoading waits before fading in the progress bar; a load that finishes
     * sooner never shows the bar.
     */
    protected var loadingDelay = 2000L

    /**
     * Read by the runnable that showLoading posts, so a load that has already ended does not
     * reveal the bar late.
     */
    private var isLoading = false
    /**
     * Each getter looks its view up again on every access, and callers treat the result as
     * nullable.
     */
    private val logoImageView get() = findViewById<ImageView>(R.id.subscription_step_logo)
    protected val progressBar get() = findViewById<View>(R.id.subscription_progress_bar)
    protected val contentView get() = findViewById<ViewGroup>(R.id.subscription_step_content)
    val titleTextView get() = findViewById<TextView>(R.id.subscription_step_title)
    val descriptionTextView get() = findViewById<TextView>(R.id.subscription_step_description)
    protected val fullDisclaimerTextView get() = findViewById<TextView>(R.id.subscription_step_disclaimer)
    val contentContainerView get() = findViewById<RelativeLayout>(R.id.subscription_step_container_content)
    /**
     * Does nothing on TV. A drawable applies the constraints that show the logo and then sets the
     * image; null applies the plain layout constraints and leaves the old image in place.
     */
    var logoDrawable: Drawable?
        get() = logoImageView?.drawable
        set(drawable) {
            if (!Device.isTv()) {
                val layout = findViewById<ConstraintLayout>(R.id.subscription_step_root)
                if (drawable != null) {
                    logoImageView?.let { logo ->
                        layout?.let { imageViewVisibleConstraints.applyTo(it) }
                        logo.setImageDrawable(drawable)
                    }
                } else {
                    layout?.let { imageViewHiddenConstraints.applyTo(it) }
                }
            }
        }

    /**
     * A null or blank title hides the text view, so it takes no space.
     */
    var title: CharSequence?
        get() = titleTextView?.text
        set(value) {
            titleTextView?.text = value
            titleTextView?.isVisible = !value.isNullOrBlank()
        }

    var description: CharSequence?
        get() = descriptionTextView?.text
        set(value) {
            descriptionTextView?.text = value
            descriptionTextView?.isVisible = !value.isNullOrBlank()
        }

    /**
     * Cloned from the layout resource on first use, which needs a context; it adds wrap-content
     * height for the content container and makes the logo visible.
     */
    private val imageViewVisibleConstraints: ConstraintSet by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
            constrainHeight(R.id.subscription_step_container_content, ConstraintSet.WRAP_CONTENT)
            setVisibility(R.id.subscription_step_logo, View.VISIBLE)
        }
    }

    /**
     * A plain clone of the layout resource; applying it restores the inflated constraints and
     * undoes the visible-logo set.
     */
    private val imageViewHiddenConstraints: ConstraintSet by lazy {
        ConstraintSet().apply {
            clone(context, R.layout.subscription_step_view_layout)
        }
    }

    /**
     * Subclasses override this to block navigation while the step runs.
     */
    open val allowNavigation: Boolean get() = true
    open fun handleOwnAnimations(): Boolean = false
    override fun onBackPressed(): Boolean {  // if return false then there's no intercept/processing of back button
        return false
    }

    abstract fun createContentView(container: ViewGroup?)

    /**
     * Inflated with no parent, so the root gets no layout params from the container; onViewCreated
     * sets MATCH_PARENT only where params already exist.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return View.inflate(context, R.layout.subscription_step_view_layout, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.layoutParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
        view.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

        // Starts the bar transparent and hidden, so it appears only through showLoading's delayed
        // fade-in.
        progressBar?.alpha = 0F
        progressBar?.isVisible = false

        // Set title, description and disclaimer text color for TV based on theme color
        if (Device.isTv()) {
            // Light theme text color on black, white otherwise
            val textColor = if (Branded.tvIasGateTextColor == Color.BLACK) {
                VHXApplication.getColor(R.color.light_theme_primary_text_color)
            } else {
                VHXApplication.getColor(R.color.white)
            }
            titleTextView?.setTextColor(textColor)
            descriptionTextView?.setTextColor(textColor)
            fullDisclaimerTextView?.setTextColor(textColor)
        }

        // Order matters: the max lines and the logo constraints are set before createContentView,
        // so subclasses can override them afterwards.
        applyTitleMaxLines()
        logoDrawable = null
        createContentView(contentView)
    }

    /**
     * Leaves TV untouched; a tablet gets 2 title lines and a phone gets 3.
     */
    private fun applyTitleMaxLines() {
        if (!Device.isTv()) {
            // Allow two lines on Tablets, three on Phones
            titleTextView?.maxLines = if (Device.isTablet()) 2 else 3
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        applyTitleMaxLines()

        // Logo size needs to be resized on screen orientation changes
        findViewById<ConstraintLayout>(R.id.subscription_step_root)?.let {
            // The dimension is read again because its resource value can differ by orientation;
            // cloning the live layout keeps every other current constraint.
            val height = resources.getDimension(R.dimen.subscription_logo_height).toInt()
            ConstraintSet().run {
                clone(it)
                constrainHeight(R.id.subscription_step_logo, height)
                applyTo(it)
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // Focus on Content when step fragment is displayed on TV
        // except for Library Empty and Settings
        if (Device.isTv() &&
                this !is TvLibraryEmptyFragment &&
                this !is TvSettingsFragment) {
            // Requests focus on the whole step view.
            view?.requestFocus()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // A step that was hidden in the middle of a load comes back with its content shown and the
        // bar faded out.
        if (!hidden) {
            // Always reset Loading state when a Step is displayed again
            hideLoading()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        compositeDisposable.clear()
    }

    /**
     * Only on TV. The focus request is posted so that it runs after the fade-in has started and
     * the view is laid out.
     */
    open fun showActionButtons() {
        if (Device.isTv()) {
            contentView?.fadeIn()

            // Focus on the content if it doesn't have focus
            if (contentView?.isFocused != true) {
                contentView?.post {
                    contentView?.requestFocus()
                }
            }
        }
    }

    /**
     * On TV, the animated path calls onEndAction when the fade-out ends; otherwise the content
     * becomes invisible and onEndAction runs at once.
     */
    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        if (Device.isTv()) {
            if (animate) {
                contentView?.fadeOut { onEndAction() }
            } else {
                contentView?.alpha = 0F
                contentView?.visibility = View.INVISIBLE
                onEndAction()
            }
        }
    }

    /**
     * Runs updateBlock while the content is faded out and then fades it back in, so the change is
     * never seen half done.
     */
    fun updateActionButtons(updateBlock: () -> Unit) {
        hideActionButtons {
            updateBlock()
            showActionButtons()
        }
    }

    /**
     * A live network means the server failed, which gives the connection-issue message; no network
     * gives the no-connection message.
     */
    open fun showNetworkError() {
        val resId = if (NetworkHelper.isNetworkAvailable(context)) {
            R.string.general_errors_connection_issue_message_error
        } else {
            R.string.general_no_connection_error
        }

        ToastHelper.showToast(context, resId)
    }

    /**
     * The content fades out at once, but the bar waits loadingDelay. For example, with 2000 ms, a
     * hideLoading at 500 ms clears isLoading, so the posted check fails and the bar never appears.
     */
    open fun showLoading() {
        isLoading = true

        contentView?.fadeOut()

        progressBar?.postDelayed({
            if (isLoading) {
                progressBar?.fadeIn()
            }
        }, loadingDelay)
    }

    /**
     * Safe to call when the bar never appeared; it resets the flag so any pending delayed reveal
     * is skipped.
     */
    open fun hideLoading() {
        contentView?.fadeIn()

        progressBar?.fadeOut()

        isLoading = false
    }

    /**
     * Resolved through the application context, so it works even if the fragment is detached.
     */
    fun setTitle(@StringRes titleRes: Int) {
        title = VHXApplication.context.getString(titleRes)
    }

    fun setDescription(@StringRes descriptionRes: Int) {
        description = VHXApplication.context.getString(descriptionRes)
    }

    var eventName: String? = null

    /**
     * The event string goes into the bundle under the same key as the result key, so the receiver
     * reads it from that key; each call gets a fresh default bundle.
     */
    protected fun sendStepEvent(event: String, bundle: Bundle = Bundle()) {
        bundle.putString(
                "GateFragment.stepEvent",
                event
        )

        setFragmentResult(
                "GateFragment.stepEvent",
                bundle
        )
    }

    /**
     * Chooses a link list with or without the cookie policy, formats it into disclaimerRes, then
     * turns the terms and privacy phrases into links.
     */
    protected fun setupPhoneDisclaimer(
            @StringRes disclaimerRes: Int,
            @IdRes disclaimerTextViewId: Int = R.id.start_terms,
            hasCookiePolicy: Boolean = true
    ) {
        findViewById<TextView>(disclaimerTextViewId)?.let {
            val context = VHXApplication.context
            val termsOfService = context.getString(R.string.general_terms_of_service_text)
            val cookiePolicy = context.getString(R.string.general_cookie_policy_text)
            val privacyPolicy = context.getString(R.string.general_privacy_policy_text)
            val links = if (hasCookiePolicy) {
                context.getString(R.string.subscription_all_terms_text, termsOfService, cookiePolicy, privacyPolicy)
            } else {
                context.getString(R.string.subscription_terms_and_privacy_text, termsOfService, privacyPolicy)
            }

            it.text = context.getString(disclaimerRes, links)
            it.linkify(termsOfService, Branded.termsOfServiceUrl)
            it.linkify(privacyPolicy, Branded.privacyPolicyUrl)
            it.movementMethod = InternalLinkMovementMethod { url ->
                it.context?.let { viewContext -> WebViewActivity.launchFor(viewContext, url!!) }
                // Returning true consumes the click, so the link opens only in WebViewActivity.
                return@InternalLinkMovementMethod true
            }
        }
    }

    /**
     * TV shows the URLs as plain text, because links cannot be tapped there.
     */
    protected fun setupTvDisclaimer(@StringRes disclaimerRes: Int) {
        fullDisclaimerTextView?.let {
            it.text = getSpannableFullDisclaimer(disclaimerRes)
            it.isVisible = true

            // Reduce description size to allow room for full disclaimer text
            descriptionTextView?.maxLines = 6
            descriptionTextView?.ellipsize = TextUtils.TruncateAt.END
        }
    }

    /**
     * Builds the text as: small disclaimer, a blank line, "Terms: url", a newline, then "Privacy:
     * url", and styles it with spans.
     */
    private fun getSpannableFullDisclaimer(@StringRes disclaimerRes: Int): SpannableString {
        // Reused as the end index of each span in turn.
        var lastSpannableIndex = 0

        val termsOfService = VHXApplication.context.getString(R.string.general_terms_of_service_text)
        val privacyPolicy = VHXApplication.context.getString(R.string.general_privacy_policy_text)
        val links = VHXApplication.getString(R.string.subscription_terms_and_privacy_text, termsOfService, privacyPolicy)
        val smallDisclaimerText = VHXApplication.getString(disclaimerRes, links)

        val bigDisclaimerText = String.format("%s\n\n%s\n%s",
                smallDisclaimerText,
                "$termsOfService: ${Branded.termsOfServiceUrl}",
                "$privacyPolicy: ${Branded.privacyPolicyUrl}")

        // Apply the smaller disclaimer text size from the disclaimer to the end
        val spannable = SpannableString(bigDisclaimerText)

        // The formatted text begins with the disclaimer, so this is usually 0 and the small size
        // covers the whole string.
        val linksIndex = bigDisclaimerText.lastIndexOf(smallDisclaimerText)
        lastSpannableIndex = bigDisclaimerText.length
        val smallSize = VHXApplication.res.getDimensionPixelSize(R.dimen.tv_ias_step_view_disclaimer_size)

        spannable.setSpan(AbsoluteSizeSpan(smallSize),
                linksIndex,
                lastSpannableIndex,
                0)

        // Make text before links bold
        val termsOfServiceIndex = bigDisclaimerText.lastIndexOf(termsOfService)
        lastSpannableIndex = termsOfServiceIndex + termsOfService.length
        spannable.setSpan(StyleSpan(Typeface.BOLD),
                termsOfServiceIndex,
                lastSpannableIndex,
                0)

        // Same last-occurrence search, so bold lands on the privacy label line rather than on the
        // phrase inside the disclaimer.
        val privacyPolicyIndex = bigDisclaimerText.lastIndexOf(privacyPolicy)
        lastSpannableIndex = privacyPolicyIndex + privacyPolicy.length
        spannable.setSpan(StyleSpan(Typeface.BOLD),
                privacyPolicyIndex,
                lastSpannableIndex,
                0)

        return spannable
    }
}
