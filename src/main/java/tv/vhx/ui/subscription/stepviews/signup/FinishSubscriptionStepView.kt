/*
 * Drives the final sign-up step screen: a title with a loading spinner while setup runs, an error
 * layout with retry and support buttons, and a way back to the initial layout. Views are inflated
 * and wired in createContentView, and attaching to the window runs the entrance animation, which
 * moves state from null to INITIAL. Owners then call setState, which animates between INITIAL and
 * ERROR. The state value decides which spinner showLoading and hideLoading animate. On TV a
 * delayed runnable shows the spinner, and hideLoading cancels it. Button taps are passed to the
 * onRetryButtonClick and onContinueLaterClick callbacks.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.underline
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.IconDescriptionButton
import tv.vhx.util.Device

class FinishSubscriptionStepView(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : AbstractStepView(context, attrs, defStyle) {

    companion object {
        @JvmField
        val MOBILE_LAYOUT = R.layout.subscription_setting_thins_up_layout
        @JvmField
        val TV_LAYOUT = R.layout.tv_subscription_setting_thins_up_layout
    }

    enum class State {
        INITIAL, ERROR
    }

    /**
     * Stays null until the entrance animation runs, and setState ignores all requests while it is
     * null; only code in this class can assign it.
     */
    var state: State? = null
        private set

    /**
     * These are filled by createContentView only when the inflated layout contains the matching
     * id, so every use is null-safe.
     */
    private var supportButton: TextView? = null
    private var retryButton: View? = null
    private var buttonProgressBar: ProgressBar? = null

    /**
     * A single stored instance, so hideLoading can cancel the delayed post made by the TV entrance
     * animation through removeCallbacks.
     */
    private val showLoadingRunnable = Runnable { showLoading() }

    /**
     * Both default to no-ops until the owner assigns them; onContinueLaterClick is also called
     * from the OK button of the repeated-error dialog.
     */
    var onRetryButtonClick: () -> Unit = {}
    var onContinueLaterClick: () -> Unit = {}

    /**
     * Read again on each access; any device type other than TV gets the mobile layout.
     */
    private val layoutResource get() = when (Device.type) {
        Device.Type.TV -> TV_LAYOUT
        else -> MOBILE_LAYOUT
    }
    
    /**
     * Returns null when the retry view is not an IconDescriptionButton, so the title reset in
     * showLoading is then skipped.
     */
    private fun getRetryIconDescriptionButton() = retryButton as? IconDescriptionButton

    override fun createContentView(container: ViewGroup) {
        inflate(context, layoutResource, container)

        findViewById<TextView>(R.id.new_account_support_button)?.let { button ->
            val actionText = button.context.getString(R.string.general_contact_support_text)
            val messageText = button.context.getString(R.string.subscription_plans_help_notice_text)
            // The support string is built by formatting the help notice with the action text, and
            // then only that action text is underlined.
            val text = String.format(messageText, actionText)
            button.text = text.underline(actionText)
            button.setOnClickListener {
                VHXApplication.openZendeskActivityOrEmail(button.context)
            }
            supportButton = button
        }

        findViewById<View>(R.id.new_account_retry_button)?.let { button ->
            val debounceDuration = TimeUnit.SECONDS.toMillis(1)
            var lastClickTime = 0L
            // Repeated taps within the debounce window are ignored
            button.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime >= debounceDuration) {
                    lastClickTime = now
                    onRetryButtonClick.invoke()
                }
            }
            retryButton = button
        }
        // This is the mobile error-state spinner; progressBar, inherited, is used for the other
        // states and on TV.
        buttonProgressBar = findViewById(R.id.new_account_retry_button_progress)

        // Uses the same 1 second debounce, kept in a separate lastClickTime, so taps on retry do
        // not delay this button.
        findViewById<TvIasActionView>(R.id.new_account_finish_later)?.let {
            val debounceDuration = TimeUnit.SECONDS.toMillis(1)
            var lastClickTime = 0L
            // Repeated taps within the debounce window are ignored
            it.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime >= debounceDuration) {
                    lastClickTime = now
                    onContinueLaterClick.invoke()
                }
            }
        }

        // Makes the same inherited call, without animation, that showLoading makes before any
        // spinner appears.
        hideActionButtons(animate = false)
    }

    /**
     * Mobile always reports that it handles its own animations; TV uses the superclass answer.
     */
    override fun handleOwnAnimations(): Boolean {
        return when (Device.type) {
            Device.Type.TV -> super.handleOwnAnimations()
            else -> true
        }
    }

    /**
     * Runs on each attach; on mobile it does nothing more once state is already INITIAL.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        runEntranceAnimation()
    }

    /**
     * Repeated calls while already in ERROR do nothing, so the fades below never restart.
     */
    override fun showNetworkError() {
        if (state != State.ERROR) {
            // The spinner that shows is hidden by the state it showed in, before the state changes.
            hideLoading()
            state = State.ERROR
            descriptionTextView?.let { textView ->
                textView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction { textView.visibility = View.GONE }
                    .start()
            }
            // Retry and support are revealed only after the title fade ends, about 300 ms in, so
            // they don't appear over the outgoing text.
            titleTextView?.let { textView ->
                textView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        textView.visibility = View.GONE
                        retryButton?.apply {
                            alpha = 1f
                            visibility = View.VISIBLE
                        }
                        supportButton?.apply {
                            alpha = 1f
                            visibility = View.VISIBLE
                        }
                    }
                    .start()
            }
        }
    }

    /**
     * The spinner depends on state: null and INITIAL fade in progressBar, while ERROR uses
     * progressBar on TV and buttonProgressBar elsewhere.
     */
    override fun showLoading() {
        hideActionButtons(animate = false)
        when (state) {
            null -> {
                progressBar?.let { progressBar ->
                    progressBar.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction { progressBar.visibility = View.VISIBLE }
                        .withEndAction { progressBar.alpha = 1f }
                        .start()
                }
            }
            State.INITIAL -> {
                progressBar?.let { progressBar ->
                    progressBar.animate()
                        .alpha(1f)
                        .setDuration(300)
                        .withStartAction { progressBar.visibility = View.VISIBLE }
                        .withEndAction { progressBar.alpha = 1f }
                        .start()
                }
            }
            State.ERROR -> {
                // Clears the retry button title so only the spinner appears while the retry is in
                // progress.
                getRetryIconDescriptionButton()?.setTitle(null)
                when (Device.type) {
                    Device.Type.TV -> {
                        progressBar?.let { progressBar ->
                            progressBar.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .withStartAction { progressBar.visibility = View.VISIBLE }
                                .withEndAction { progressBar.alpha = 1f }
                                .start()
                        }
                    }
                    else -> {
                        buttonProgressBar?.let { progressBar ->
                            progressBar.animate()
                                .alpha(1f)
                                .setDuration(300)
                                .withStartAction { progressBar.visibility = View.VISIBLE }
                                .withEndAction { progressBar.alpha = 1f }
                                .start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels a pending delayed showLoading first, so a spinner scheduled by the TV entrance
     * cannot pop up after loading has already ended.
     */
    override fun hideLoading() {
        VHXApplication.uiHandler.removeCallbacks(showLoadingRunnable)
        when (state) {
            null -> {
                progressBar?.let { progressBar ->
                    progressBar.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction { progressBar.visibility = View.GONE }
                        .start()
                }
            }
            State.INITIAL -> {
                progressBar?.let { progressBar ->
                    progressBar.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction { progressBar.visibility = View.GONE }
                        .start()
                }
            }
            State.ERROR -> {
                when (Device.type) {
                    Device.Type.TV -> {
                        // On TV in ERROR the spinner is removed without a fade, 400 ms later.
                        postDelayed({ progressBar?.visibility = View.GONE }, 400L)
                    }
                    else -> {
                        buttonProgressBar?.let { progressBar ->
                            progressBar.animate()
                                .alpha(0f)
                                .setDuration(300)
                                .withEndAction { progressBar.visibility = View.GONE }
                                .start()
                        }
                    }
                }
            }
        }
    }

    /**
     * TV sets the initial text at once and delays the spinner 2000 ms. Mobile cross-fades the text
     * and shows the spinner immediately, but only when not already INITIAL.
     */
    private fun runEntranceAnimation() {
        when (Device.type) {
            Device.Type.TV -> {
                state = State.INITIAL
                title = context.getString(R.string.subscription_settings_things_text)
                description = null
                // If hideLoading runs within these 2000 ms, the spinner never shows.
                VHXApplication.uiHandler.postDelayed(showLoadingRunnable, 2000)
            }
            else -> {
                if (state != State.INITIAL) {
                    state = State.INITIAL
                    descriptionTextView?.let { textView ->
                        textView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction { textView.visibility = View.GONE }
                            .start()
                    }
                    titleTextView?.let { textView ->
                        textView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction {
                                // The new title is set only when the fade-out ends, so the old
                                // text never changes while it is still visible.
                                title = context.getString(R.string.subscription_settings_things_text)
                            }
                            .start()
                    }
                    descriptionTextView?.let { textView ->
                        textView.animate()
                            .alpha(1f)
                            .setDuration(300)
                            .withStartAction { textView.visibility = View.VISIBLE }
                            .withEndAction { textView.alpha = 1f }
                            .start()
                    }
                    // State is already INITIAL here, so showLoading takes its progressBar branch.
                    showLoading()
                }
            }
        }
    }

    /**
     * Reverses showNetworkError: it fades out the error buttons and the description, then restores
     * the initial title.
     */
    private fun showInitialState(onAnimationFinished: () -> Unit) {
        if (state != State.INITIAL) {
            state = State.INITIAL
            retryButton?.let { button ->
                button.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction { button.visibility = View.GONE }
                    .start()
            }
            supportButton?.let { button ->
                button.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction { button.visibility = View.GONE }
                    .start()
            }
            descriptionTextView?.let { textView ->
                textView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        textView.visibility = View.GONE
                        // The description is cleared only after it is hidden, so the empty text is
                        // never visible.
                        description = null
                    }
                    .start()
            }
            titleTextView?.let { textView ->
                textView.animate()
                    .alpha(0f)
                    .setDuration(300)
                    .withEndAction {
                        title = context.getString(R.string.subscription_settings_things_text)
                        // The callback runs only from the title fade's end action, so it waits
                        // about 300 ms and does not run when titleTextView is absent.
                        onAnimationFinished.invoke()
                    }
                    .start()
            }
        }
    }

    /**
     * Allowed moves: INITIAL to ERROR shows the error layout, and ERROR to INITIAL restores the
     * initial layout. INITIAL to INITIAL does nothing. ERROR to ERROR shows a dialog on mobile
     * only.
     */
    fun setState(state: State, onAnimationFinished: () -> Unit = {}) {
        when (this.state) {
            State.INITIAL -> {
                when (state) {
                    State.ERROR -> {
                        showNetworkError()
                    }
                    else -> {}
                }
            }
            State.ERROR -> {
                when (state) {
                    State.INITIAL -> showInitialState(onAnimationFinished)
                    // A second failure while already in ERROR asks the user, on non-TV devices,
                    // whether to stop for now.
                    State.ERROR -> {
                        when (Device.type) {
                            Device.Type.TV -> {}
                            else -> {
                                AlertDialog.Builder(context, R.style.ThemedDialog)
                                    .setTitle(R.string.subscription_receipt_try_again_error_title)
                                    .setMessage(R.string.subscription_receipt_try_again_error_message)
                                    .setNegativeButton(R.string.general_cancel_button, null)
                                    .setPositiveButton(R.string.general_ok_button) { _, _ ->
                                        onContinueLaterClick.invoke()
                                        // The OK button first calls the continue-later callback,
                                        // then overwrites the stored failSubscription preference;
                                        // Cancel only closes the dialog.
                                        VHXApplication.preferences.failSubscription = ""
                                    }
                                    .show()
                            }
                        }
                    }
                }
            }
            // Before the entrance animation has run, all requests are ignored, and
            // onAnimationFinished is not called.
            null -> {}
        }
    }
}
