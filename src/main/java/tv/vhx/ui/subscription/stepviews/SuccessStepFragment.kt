/*
 * Shows the closing "all set" step of the subscription flow and then hands control back by sending
 * the "GateFragment.allSet" step event. On TV it inflates a layout whose button, or the back key,
 * sends that event. On mobile no layout is added: onViewCreated fades the progress bar away and
 * cross-fades the title and description into the success texts. While the fragment is resumed on
 * mobile, a posted runnable sends the event after 3000 ms, and onPause cancels it.
 */
package tv.vhx.ui.subscription.stepviews

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.core.os.bundleOf
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class SuccessStepFragment : StepFragment() {

    var finish: (() -> Unit)? = null

    /**
     * One shared instance serves both the TV button and the mobile timer, so removeCallbacks in
     * onPause cancels exactly the runnable that onResume posted.
     */
    private val finishRunnable = Runnable {
        sendStepEvent("GateFragment.allSet")
    }

    private var startWatchingButton: TvIasActionView? = null

    override val screen: Screen
        get() = Screen.LOGIN_SUCCESSFUL

    /** The success text: its own for a viewer who already had the item. */
    private val descriptionRes: Int
        get() = if (arguments?.getBoolean(ITEM_UNLOCKED_EXTRA) == true) R.string.subscription_success_description_already_had_item_text
                else R.string.subscription_success_description_text

    /**
     * Only TV gets a layout and a button here; on mobile the title and description are filled in
     * later by the fade in onViewCreated.
     */
    override fun createContentView(container: ViewGroup?) {
        if (Device.isTv()) {
            View.inflate(context, R.layout.tv_subscription_success, container)
            setTitle(R.string.subscription_success_title_text)

            setDescription(descriptionRes)

            startWatchingButton = findViewById(R.id.start_watching) as TvIasActionView?
            ThemeManager.tintBackground(startWatchingButton)
            startWatchingButton?.setOnClickListener {
                finishRunnable.run()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is constructed enabled only on TV, so on mobile back presses fall through
        // to other handlers; passing this fragment as owner ties the callback's registration to
        // the fragment's lifecycle.
        activity?.onBackPressedDispatcher?.addCallback(this, object : OnBackPressedCallback(Device.isTv()) {
            override fun handleOnBackPressed() {
                sendStepEvent("GateFragment.allSet")
            }
        })
    }

    /**
     * Mobile always runs the fade sequence below; TV takes whatever the base class decides.
     */
    override fun handleOwnAnimations(): Boolean {
        return if (Device.isTv()) {
            super.handleOwnAnimations()
        } else {
            true
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (handleOwnAnimations()) {
            progressBar?.run {
                animate().alpha(0f).setDuration(300L)
                    .withEndAction { visibility = View.GONE }
                    .start()
            }

            // Fade the texts out, swap in the success message and fade them back in
            descriptionTextView?.run {
                // The text fades out over 300 ms, is replaced in the end action while invisible,
                // then fades back in over 300 ms, so the swap takes 600 ms and is never seen
                // mid-change.
                animate().alpha(0f).setDuration(300L)
                    .withEndAction {
                        this@SuccessStepFragment.setDescription(descriptionRes)
                        animate().alpha(1f).setDuration(300L).start()
                    }
                    .start()
            }

            titleTextView?.run {
                animate().alpha(0f).setDuration(300L)
                    .withEndAction {
                        this@SuccessStepFragment.setTitle(R.string.subscription_success_title_text)
                        animate().alpha(1f).setDuration(300L).start()
                    }
                    .start()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (Device.isMobile()) {
            // The full 3000 ms restarts on every resume: paused after 2 s, nothing is sent, and
            // after resuming another 3 s must pass.
            VHXApplication.uiHandler.postDelayed(finishRunnable, SUCCESS_MESSAGE_INTERVAL)
        }
    }

    override fun onPause() {
        super.onPause()
        VHXApplication.uiHandler.removeCallbacks(finishRunnable)
    }

    override val allowNavigation: Boolean
        get() = false

    companion object {

        const val ITEM_UNLOCKED_EXTRA = "SuccessStepFragment.itemUnlockedExtra"

        private const val SUCCESS_MESSAGE_INTERVAL = 3000L

        /**
         * The flag goes into the fragment arguments, which descriptionRes reads and which survive
         * the fragment being recreated.
         */
        fun newInstance(itemAlreadyUnlocked: Boolean): SuccessStepFragment {
            return SuccessStepFragment().apply {
                arguments = bundleOf(ITEM_UNLOCKED_EXTRA to itemAlreadyUnlocked)
        }
        }
    }

}
