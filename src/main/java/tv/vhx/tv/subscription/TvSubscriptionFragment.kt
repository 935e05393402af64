/*
 * Runs a TV subscription flow as a series of step views that are swapped inside a container frame.
 * Once the view exists, or on resume if no step was built yet, it creates a SubscriptionManager
 * from the home activity's subscription handler. It then picks the first step from the launch mode
 * and stored preferences, and routes each step's navigation callback to handleNavigationAction,
 * which moves forward, moves back or ends the flow. Back presses go through onBackPressed, which
 * ends the flow, returns to the Start step or hands the press to the current step. On destroy the
 * target fragment learns whether the flow ended on a final step.
 */
package tv.vhx.tv.subscription

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.NavigationActionType
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

class TvSubscriptionFragment : TvBaseFragment() {

    private var subscriptionManager: SubscriptionManager? = null

    private var launchMode = LaunchMode.START
    private var shouldBack = true
    /**
     * Step whose view is in the container. It stays null until setupCurrentStep finds a
     * TvHomeActivity with a non-null subscription handler.
     */
    private var currentStep: SubscriptionStep<out AbstractStepView>? = null

    private val homeActivity: TvHomeActivity?
        get() = activity as? TvHomeActivity

    /**
     * Set when a step sends Finish, so the back press that follows ends or resets the flow instead
     * of going back a step. Only the reset-to-Start path in onBackPressed clears it.
     */
    private var isFinishingStep = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            shouldBack = getBoolean(SHOULD_BACK, shouldBack)
            getString(LAUNCH_MODE, null)?.let {
                // valueOf throws IllegalArgumentException for a name not in LaunchMode.
                // newInstance always stores a valid enum name.
                launchMode = LaunchMode.valueOf(it)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_tv_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupCurrentStep()
    }

    override fun onResume() {
        super.onResume()
        // onViewCreated leaves no step when the activity or its handler was not available yet, so
        // setup is retried here.
        if(currentStep == null){
            setupCurrentStep()
        }
        currentStep?.onResume()
    }

    override fun onPause() {
        super.onPause()
        val currentStep = currentStep
        // Only the TV sign-in step is torn down on pause. It is disposed and, if it has a previous
        // step, sent back to it, so resuming does not reopen sign-in.
        if (currentStep is SubscriptionStep.TvSignIn) {
            currentStep.dispose()
            val previousStep = currentStep.previousStep
            if (previousStep != null) {
                currentStep.goBack(previousStep)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Example: a flow that closes on a step whose isFinalStep() is true sends RESULT_OK. A
        // null step or any other step sends RESULT_CANCELED. No data intent is passed either way.
        val resultCode = if (currentStep?.isFinalStep() == true) Activity.RESULT_OK else Activity.RESULT_CANCELED
        targetFragment?.onActivityResult(targetRequestCode, resultCode, null)
    }

    private fun setupCurrentStep() {
        // Rebuilt on every call. It is null without a TvHomeActivity or handler, and then the
        // block below is skipped and no step is shown.
        subscriptionManager = homeActivity?.let { activity ->
            activity.subscriptionHandler?.let { handler -> SubscriptionManager(activity, handler) }
        }

        subscriptionManager?.apply {
            val step = when (launchMode) {
                LaunchMode.SIGN_UP -> {
                    // AVOD brands and Amazon installs go straight to account creation; everyone
                    // else picks a plan first.
                    if (Branded.isAvod() || VHXApplication.wasInstalledFromAmazon) {
                        SubscriptionStep.SignUp(this)
                    } else {
                        SubscriptionStep.Plans(this)
                    }
                }
                LaunchMode.RENEW -> SubscriptionStep.Plans(this)
                LaunchMode.SIGN_IN -> SubscriptionStep.TvSignIn(this)
                LaunchMode.FINISH_SUBSCRIPTION -> {
                    val user = VHXApplication.preferences.pendingSubscriptionUser
                    val purchase = VHXApplication.preferences.pendingSubscriptionPurchaseData

                    // No stored purchase falls back to Start. A purchase without a stored user
                    // asks the user to sign up. With both stored, the pending purchase is
                    // completed for that user.
                    if (purchase == null) {
                        SubscriptionStep.Start(this)
                    } else if (user == null) {
                        SubscriptionStep.SignUp(this)
                    } else {
                        SubscriptionStep.FinishSubscription(this, null, user, purchase)
                    }
                }
                else -> {
                    // START and RESTORE reach this branch: logged-in users get plans, everyone
                    // else gets the start step.
                    if (VHXApplication.preferences.isLoggedIn) {
                        SubscriptionStep.Plans(this)
                    } else {
                        SubscriptionStep.Start(this)
                    }
                }
            }

            step.onNavigationCallback = {
                handleNavigationAction(it)
            }
            setStep(step)
            // Restoring begins only after the step is attached and registered with the manager.
            if(launchMode == LaunchMode.RESTORE){
                step.restoreSubscription()
            }
        }
    }

    /**
     * The previous step is captured before currentStep is replaced so that its view can be
     * removed. The manager is told about the new step last.
     */
    private fun setStep(step: SubscriptionStep<out AbstractStepView>, animate: Boolean = true) {
        val currentStep = currentStep
        this.currentStep = step

        // Analytics view events
        updateAnalyticsView(step)

        this.currentStep?.view?.also { targetView ->

            if(animate) {
                animateLayout(targetView, currentStep?.view)
            } else {
                // Without animation the views are swapped at once, and the action buttons stay
                // hidden for 200 ms before SetStepRunnable shows them again.
                targetView.hideActionButtons(false)
                requireView().findViewById<FrameLayout?>(R.id.container)?.removeView(currentStep?.view)
                requireView().findViewById<FrameLayout?>(R.id.container)?.addView(targetView)
                targetView.postDelayed(SetStepRunnable(targetView), 200)
            }
        }

        subscriptionManager?.setCurrentSubscriptionStep(step)
    }

    class SetStepRunnable(private val targetView: AbstractStepView): Runnable {
        override fun run() {
            targetView.showActionButtons()
        }
    }

    private fun updateAnalyticsView(step: SubscriptionStep<out AbstractStepView>){
        // SignUp always reports account creation. Other steps report the view name stored in the
        // arguments, or ROADBLOCK when none was given. Nothing is reported when the arguments are
        // null.
        if (step is SubscriptionStep.SignUp) {
            AnalyticsClient.onView(AnalyticsClient.View.ACCOUNT_CREATION)
        } else {
            arguments?.apply {
                getString(ANALYTICS_VIEW_MODE_KEY, AnalyticsClient.View.ROADBLOCK.name)?.also {
                    AnalyticsClient.onView(AnalyticsClient.View.valueOf(it))
                }
            }
        }
    }

    private fun animateLayout(target: AbstractStepView, old: AbstractStepView?) {
        // The same view instance means there is nothing to swap. Adding it again would fail
        // because it already has a parent.
        if (target == old) {
            return
        }
        showActionContainer()

        val duration = 400L

        target.alpha = 0f
        target.visibility = View.VISIBLE
        requireView().findViewById<FrameLayout?>(R.id.container)?.addView(target)

        // With duration 400 ms, the fade-in starts after a 200 ms delay and lasts 400 ms.
        target.animate()
            .alpha(1f)
            .setDuration(duration)
            .setStartDelay(duration / 2)

        if (old != null) {
            old.animate().alpha(0f).setDuration(duration)
            old.visibility = View.GONE
            requireView().findViewById<FrameLayout?>(R.id.container)?.removeView(old)
        }
    }

    private fun handleNavigationAction(action: NavigationActionType) {
        when (action) {
            is NavigationActionType.Next -> {
                setStep(action.nextStep, action.animate)
            }
            is NavigationActionType.Back -> {
                setStep(action.previousStep)
            }
            is NavigationActionType.Finish -> {
                // Marks the back press triggered below so that onBackPressed treats it as the end
                // of the flow.
                isFinishingStep = true
                when (currentStep) {
                    is SubscriptionStep.Browse, is SubscriptionStep.Success -> {
                        // Ending on Browse or Success turns browsing on and refreshes the
                        // activity's permissions before leaving.
                        VHXApplication.preferences.isBrowsingEnabled = true
                        homeActivity?.updatePermission()
                        homeActivity?.onBackPressed()
                    }
                    else -> {
                        homeActivity?.onBackPressed()
                    }
                }
            }
        }
    }

    /**
     * Returns true when the press is consumed here, and false to let the caller handle it.
     */
    override fun onBackPressed(): Boolean {
        val handled: Boolean

        // After Finish, when browsing is enabled or the user is logged in, the press passes
        // through. The manager is quietly reset to a fresh Start step, which is not shown.
        if (isFinishingStep && (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn)) {
            handled = false
            subscriptionManager?.let { it.setCurrentSubscriptionStep(SubscriptionStep.Start(it)) }
        } else if (isFinishingStep) {
            val manager = subscriptionManager
            if (manager == null) {
                handled = false
            } else {
                isFinishingStep = false
                val target = SubscriptionStep.Start(manager)
                target.onNavigationCallback = {
                    handleNavigationAction(it)
                }
                setStep(target)
                handled = true
            }
        } else if (currentStep is SubscriptionStep.Start && !VHXApplication.preferences.isBrowsingEnabled) {
            homeActivity?.finish()
            handled = true
        } else if (currentStep is SubscriptionStep.Start) {
            handled = false
        } else {
            // Every other step handles the press itself, and the press is reported as consumed.
            currentStep?.onBackPressed()
            handled = true
        }
        // Runs on every path, so the action container is brought back after any back press.
        showActionContainer()
        return handled
    }

    fun hideActionsContainer() {
        val container = requireView().findViewById<FrameLayout?>(R.id.actionsContainer) ?: return
        // A non-zero offset means the container is already hidden or moving, so a second slide-out
        // is not started.
        if (container.translationX != 0f) {
            return
        }
        // Slides the container right by its own width, and HideActionsEndAction makes it INVISIBLE
        // once it is off screen.
        container
            .animate()
            .setInterpolator(AccelerateDecelerateInterpolator())
            .translationX(container.width.toFloat())
            .withEndAction(HideActionsEndAction(container))
            .start()
    }

    fun showActionContainer(animate: Boolean = true) {
        val container = requireView().findViewById<FrameLayout?>(R.id.actionsContainer) ?: return
        // Zero offset means the container is already fully shown.
        if (container.translationX == 0f) {
            return
        }
        if (animate) {
            container
                .animate().setInterpolator(AccelerateDecelerateInterpolator())
                .translationX(0f)
                .withStartAction {
                    // Made visible as the slide-in starts, undoing the INVISIBLE set by
                    // HideActionsEndAction.
                    container.visibility = View.VISIBLE
                }
                .start()
        } else {
            container.translationX = 0f
        }
    }

    /**
     * Runs only after the slide-out ends, so the container stays visible while it moves.
     */
    class HideActionsEndAction(private val container: FrameLayout) : Runnable {
        override fun run() {
            container.visibility = View.INVISIBLE
        }
    }

    /**
     * Chooses the first step in setupCurrentStep. RESTORE starts like START and then calls
     * restoreSubscription.
     */
    enum class LaunchMode {
        START,
        RENEW,
        SIGN_UP,
        FINISH_SUBSCRIPTION,
        SIGN_IN,
        RESTORE
    }

    companion object {
        private const val SHOULD_BACK = "TvSubscriptionFragment.ShouldBack"
        private const val LAUNCH_MODE = "TvSubscriptionFragment.LaunchMode"
        private const val ANALYTICS_VIEW_MODE_KEY = "TvSubscriptionFragment.AnalyticsViewModeKey"

        /**
         * Stores the launch mode by name, and stores the analytics view only when one is given.
         * updateAnalyticsView supplies the default.
         */
        fun newInstance(launchMode: LaunchMode, analyticsViewMode: AnalyticsClient.View? = null): TvSubscriptionFragment {
            return TvSubscriptionFragment().apply {
                arguments = Bundle().apply {
                    putString(LAUNCH_MODE, launchMode.name)
                    analyticsViewMode?.name?.also {
                        putString(ANALYTICS_VIEW_MODE_KEY, it)
                    }
                }
            }
        }
    }
}
