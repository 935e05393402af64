/*
 * Hosts a multi-step subscription flow inside one fragment and shows one step view at a time in a
 * width-capped container. Setup builds a SubscriptionManager from the host activity's subscription
 * handler and picks the first step. Steps report back through onNavigationCallback into
 * handleNavigation. That path swaps steps with setStep, which fades the blur layer, cross-fades
 * the step views, records the step in the manager and refreshes the back and close buttons. The
 * isFinishingStep flag, set when a step finishes, decides how later back presses are handled.
 */
package tv.vhx.ui.subscription

import android.content.res.Configuration
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import java.util.concurrent.TimeUnit

import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.lazyBind
import tv.vhx.extension.scaleTopCenter
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.util.SizeHelper
import tv.vhx.util.ui.theme.ThemeManager

class SubscriptionFragment : BaseFragment() {

    // region Properties

    private val subscriptionStepViewMaxWidth by lazy { resources.getDimensionPixelSize(R.dimen.subscription_step_max_width) }

    private val backgroundImageView by lazyBind<ImageView>(R.id.subscription_fragment_background)
    private val backButton by lazyBind<View>(R.id.subscription_fragment_back_button)
    private val closeButton by lazyBind<View>(R.id.subscription_fragment_close_button)
    private val blurView by lazyBind<View>(R.id.subscription_fragment_blur_view)
    private val stepContentContainer by lazyBind<ViewGroup>(R.id.subscription_fragment_content)

    /**
     * Null until a SubscriptionManager could be built, because setupCurrentStep installs a step
     * only when homeActivity and its subscriptionHandler both exist.
     */
    private var currentStep: SubscriptionStep<out AbstractStepView>? = null
    private var subscriptionManager: SubscriptionManager? = null
    /**
     * Set on any Finish action. onBackPressed reads it to return to the Start step or let the
     * press through, and clears it only when it rebuilds Start itself.
     */
    private var isFinishingStep = false

    private var skipStart = false
    private var launchedForRenew = false

    // endregion

    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            skipStart = it.getBoolean(SKIP_START_STEP_KEY, false)
            launchedForRenew = it.getBoolean(LAUNCH_FOR_RENEW_STEP_KEY, false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflate(inflater, R.layout.fragment_subscription, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Ignores repeated clicks within the debounce interval
        fun navigationClickListener(debounceMillis: Long) = object : View.OnClickListener {
            private var lastClickTime = 0L

            override fun onClick(v: View) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime < debounceMillis) return
                lastClickTime = now
                onNavigationButtonPressed(v.id)
            }
        }

        backButton?.setOnClickListener(navigationClickListener(TimeUnit.SECONDS.toMillis(1)))
        closeButton?.setOnClickListener(navigationClickListener(TimeUnit.SECONDS.toMillis(1)))
        
        blurView?.visibility = View.INVISIBLE

        // All Subscription Step Views should be governed by a max width if applicable
        val smallerScreenDimension = SizeHelper.getSmallerScreenDimension(requireContext())
        // Caps the container at the smaller screen side or the dimension resource, whichever is
        // less. For example, 600 px against a 480 px max gives 480, and 360 px gives 360.
        this.stepContentContainer?.layoutParams?.width = if (smallerScreenDimension > this.subscriptionStepViewMaxWidth) {
            this.subscriptionStepViewMaxWidth
        } else {
            smallerScreenDimension
        }

        this.backgroundImageView?.apply {
            scaleTopCenter()
        }

        setupCurrentStep()
    }

    override fun onResume() {
        super.onResume()

        // Covers the case where homeActivity or its subscription handler was missing during
        // onViewCreated, so no step was installed then.
        if (currentStep == null) {
            setupCurrentStep()
        }

        currentStep?.onResume()
    }

    private fun setupCurrentStep() {
        // Built again on every setup, so each call replaces the manager that held the previous
        // step.
        subscriptionManager = homeActivity?.let { activity ->
            activity.subscriptionHandler?.let { subscriptionHandler ->
                SubscriptionManager(activity, subscriptionHandler)
            }
        }

        subscriptionManager?.let {
            val step = when {
                // Renewal always opens on Plans. A logged-in user whose stored step is still Start
                // also skips ahead to Plans. Otherwise the manager's remembered step resumes.
                launchedForRenew -> SubscriptionStep.Plans(it)
                (VHXApplication.preferences.isLoggedIn && it.getCurrentSubscriptionStep() is SubscriptionStep.Start) -> SubscriptionStep.Plans(it)
                else -> it.getCurrentSubscriptionStep()
            }
            // Only steps built here or in onBackPressed get this callback assigned. Steps arriving
            // through Next or Back actions are shown as they come.
            step.onNavigationCallback = { type -> handleNavigation(type) }
            setStep(step)
        }
    }

    // endregion

    // region Step handling

    private fun setStep(step: SubscriptionStep<out AbstractStepView>) {
        val old = currentStep
        currentStep = step

        // Analytics is reported before any view work, so each step change logs one view event.
        updateAnalyticsView(step)

        currentStep?.let {
           when {
               it is SubscriptionStep.Start -> {
                   blurView?.animate()?.alpha(0f)?.setDuration(300)
                           ?.withEndAction { blurView?.visibility = View.INVISIBLE }
                           ?.start()
               }
               (it !is SubscriptionStep.Start) -> {
                   blurView?.animate()?.alpha(1f)?.setDuration(300)
                           ?.withStartAction { blurView?.visibility = View.VISIBLE }
                           ?.withEndAction { }
                           ?.start()
               }
           }

            animateLayout(it, old)
        }

        // Saving the step in the manager lets a later setupCurrentStep resume from it through
        // getCurrentSubscriptionStep.
        subscriptionManager?.setCurrentSubscriptionStep(step)
        setupNavigationButtons()
    }

    private fun updateAnalyticsView(step: SubscriptionStep<out AbstractStepView>) {
        when (step) {
            is SubscriptionStep.SignUp -> {
                AnalyticsClient.onView(AnalyticsClient.View.CHECKOUT)
            }
            else -> {
                arguments?.let {
                    // Falls back to ROADBLOCK when newInstance stored no view mode. The stored
                    // text comes from an enum name, so valueOf maps it back to the same constant.
                    it.getString(ANALYTICS_VIEW_MODE_KEY, AnalyticsClient.View.ROADBLOCK.name)?.let { viewMode ->
                        AnalyticsClient.onView(AnalyticsClient.View.valueOf(viewMode))
                    }
                }
            }
        }
    }

    // endregion

    // region Layout Transitions

    private fun animateLayout(nextStep: SubscriptionStep<out AbstractStepView>, oldStep: SubscriptionStep<out AbstractStepView>?) {
        // Stops the same view from being added to the container twice when a step is set again.
        if (nextStep.view == oldStep?.view) return

        // Animate new layout
        nextStep.view?.let { it ->
            it.isFocusable = true
            stepContentContainer?.addView(it)

            // Views that animate themselves are added as they are. Any other view fades in over
            // 400 ms after a 200 ms delay.
            if (!it.handleOwnAnimations()) {
                it.alpha = 0F
                it.visibility = View.VISIBLE
                it.animate()
                    .alpha(1F)
                    .setDuration(ANIM_DURATION)
                    .setStartDelay(ANIM_DURATION / 2)
            }

            // Hack the layout to get focusables to cached and update properly
            view?.let { fragmentView ->
                fragmentView.postDelayed({ fragmentView.requestLayout() }, 100L)
            }
        }

        // Animate old layout
        oldStep?.view?.let {
            // The old view is hidden and removed at once, before the fade set up here can play.
            it.animate().alpha(0F).duration = ANIM_DURATION
            it.isFocusable = false
            it.visibility = View.GONE
            stepContentContainer?.removeView(it)
        }
    }

    // endregion

    // region Navigation Button Methods

    fun setupNavigationButtons() {
        // Set back button visibility
        val backButtonVisibility: Int = currentStep?.previousStep?.let {
            // The back button shows only when a previous step exists and the current one is not
            // final.
            return@let if (currentStep?.isFinalStep() == true) View.INVISIBLE else View.VISIBLE
        } ?: View.INVISIBLE
        backButton?.visibility = backButtonVisibility

        // Set close button visibility
        val closeButtonVisibility: Int = if ((currentStep?.view as? FinishSubscriptionStepView)?.state == FinishSubscriptionStepView.State.ERROR) {
            // Error on last step shows the close button
            View.VISIBLE
        } else {
            when {
                currentStep?.isFinalStep() == true -> View.INVISIBLE // Hide button on last step
                // Without browsing enabled, the Start step cannot be dismissed, so the user must
                // log in.
                !VHXApplication.preferences.isBrowsingEnabled && currentStep is SubscriptionStep.Start -> View.INVISIBLE // Hide button for forced login
                else -> View.VISIBLE
            }
        }
        closeButton?.visibility = closeButtonVisibility
    }

    internal fun onNavigationButtonPressed(viewId: Int) {
        when (viewId) {
            R.id.subscription_fragment_back_button -> homeActivity?.onBackPressed()
            R.id.subscription_fragment_close_button -> currentStep?.finish()
        }
    }

    private fun handleNavigation(actionType: NavigationActionType) = when (actionType) {
        is NavigationActionType.Next -> setStep(actionType.nextStep)
        is NavigationActionType.Back -> setStep(actionType.previousStep)
        is NavigationActionType.Finish -> {
            // Set before the activity calls below, so that any back press they cause takes the
            // finishing branches of onBackPressed.
            isFinishingStep = true

            when (currentStep) {
                is SubscriptionStep.Plans -> homeActivity?.onBackPressed()
                is SubscriptionStep.SwitchAPIEndpoint -> {
                    // The switchEndpointUrl preference, when set, takes priority over the step's
                    // target URI. The client is reset and the user signed out so later requests
                    // use the new base URL.
                    VHXApplication.preferences.baseUrl = VHXApplication.preferences.switchEndpointUrl ?: (currentStep as SubscriptionStep.SwitchAPIEndpoint).targetServerURI
                    RestClient.reset()
                    homeActivity?.signOut()
                }
                is SubscriptionStep.Success -> {
                    homeActivity?.onBackPressed()
                    // The fragment is popped first, and success is then signalled to the activity.
                    homeActivity?.onSubscribeSuccess()
                }
                is SubscriptionStep.Browse -> {
                    VHXApplication.preferences.isBrowsingEnabled = true
                    homeActivity?.onBackPressed()
                }
                else -> homeActivity?.onBackPressed()
            }
        }
    }

    // endregion

    override fun onBackPressed(): Boolean = when {
        // With browsing or a login, the manager is reset to Start for next time without showing
        // it, and false lets the press leave the fragment.
        isFinishingStep && (VHXApplication.preferences.isBrowsingEnabled || VHXApplication.preferences.isLoggedIn) -> {
            subscriptionManager?.let { it.setCurrentSubscriptionStep(SubscriptionStep.Start(it)) }
            false
        }
        // Without browsing or login, the flow cannot be left. The Start step is rebuilt and shown,
        // and true reports the press as consumed. With no manager the press falls through.
        isFinishingStep -> {
            subscriptionManager?.let {
                isFinishingStep = false

                val step = SubscriptionStep.Start(it)
                step.onNavigationCallback = { type -> handleNavigation(type) }
                setStep(step)
                true
            } ?: false
        }
        // With skipStart set, a step whose previous step is Start does not go back to it. For
        // example, Plans after Start returns false, so the press leaves the fragment.
        currentStep !is SubscriptionStep.Start && (!skipStart || currentStep?.previousStep !is SubscriptionStep.Start) -> {
            currentStep?.onBackPressed()
            true
        }
        else -> false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Reloads the background from the theme attribute so it matches the new configuration.
        backgroundImageView?.let { view ->
            view.setImageResource(ThemeManager.getAttributeDrawableResId(view.context, R.attr.subscriptionBackground))
        }
    }

    companion object {
        private const val SKIP_START_STEP_KEY = "SubscriptionFragment.SkipStart"
        private const val LAUNCH_FOR_RENEW_STEP_KEY = "SubscriptionFragment.LaunchForRenew"

        // For Analytics
        private const val ANALYTICS_VIEW_MODE_KEY = "SubscriptionFragment.VIEW_MODE"

        private const val ANIM_DURATION = 400L

        /**
         * A null analyticsViewMode stores no key, which makes the ROADBLOCK fallback apply.
         */
        fun newInstance(skipStartStep: Boolean = false, analyticsViewMode: AnalyticsClient.View? = null) = SubscriptionFragment().apply {
            arguments = Bundle().apply {
                putBoolean(SKIP_START_STEP_KEY, skipStartStep)

                analyticsViewMode?.let {
                    putString(ANALYTICS_VIEW_MODE_KEY, it.name)
                }
            }
        }

        /**
         * Only the renew flag is stored, so skipStart stays false and no analytics mode is set.
         */
        fun newInstanceForRenew() = SubscriptionFragment().apply {
            arguments = Bundle().apply {
                putBoolean(LAUNCH_FOR_RENEW_STEP_KEY, true)
            }
        }
    }
}
