/*
 * Gate screens shown when the viewer must sign in, subscribe or buy before watching. GateFragment
 * builds a dimmed view with a container for steps plus back and close buttons. On a TV home
 * activity it also adds a continue button that hands off to the subscription flow chosen by
 * launchMode. Steps live in the child fragment manager: the first step is off the back stack and
 * later ones are on it, so back pops steps and then closes the gate. Subclasses pick the screen,
 * launch mode and first step, and AuthGateFragment turns step events into a sign-in.
 */
package tv.vhx.ui.access

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment.LaunchMode
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.subscription.stepviews.PASSWORD_INPUT
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.SuccessStepFragment
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.ui.subscription.stepviews.addStepField
import tv.vhx.ui.subscription.stepviews.signin.SignInStepFragment

/** A gate screen: shows its steps ([StepFragment]s) one after another; they report through "GateFragment.stepEvent". */
abstract class GateFragment : BaseFragment() {
    /**
     * Kept so updateNavigationButtons can show or hide the buttons after the view is built.
     */
    private var backButton: View? = null
    private var closeButton: View? = null
    /** The TV sign in / subscribe screen that continues from this gate, if any. */
    protected open val launchMode: LaunchMode? get() = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The callback is tied to this fragment's lifecycle, and system back takes the same path
        // as the back button.
        requireActivity().onBackPressedDispatcher.addCallback(this) { onBackPressed() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply {
            setBackgroundColor(context.getColor(R.color.tv_gate_background))
            // Swallows touches so they do not reach the screen underneath.
            isClickable = true
            addView(View(context).apply { id = R.id.gate_fragment_blur_view; setBackgroundColor(0x66000000) })
            // Every step fragment is placed in this container, and openFirstStep checks it for
            // restored steps.
            addView(FrameLayout(context).apply { id = R.id.gate_fragment_steps })
            backButton = navigationButton(R.string.tv_gate_back, Gravity.START) { onBackPressed() }
            closeButton = navigationButton(R.string.gate_close, Gravity.END) { closeGateStack() }
            val home = activity as? TvHomeActivity
            // Added only when there is a launch mode and the activity is a TvHomeActivity. The
            // button finishes the gate before starting the subscription screen.
            launchMode?.takeIf { home != null }?.let { mode ->
                addView(Button(context).apply {
                    id = R.id.tv_gate_continue
                    setText(R.string.tv_gate_continue)
                    setOnClickListener { finish(); home?.launchSubscription(mode) }
                }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
            }
        }

    /**
     * Pins the button to the top, on the left for START and on the right for END.
     */
    private fun FrameLayout.navigationButton(text: Int, gravity: Int, onClick: () -> Unit) = Button(context).also {
        it.setText(text)
        it.setOnClickListener { onClick() }
        addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, gravity or Gravity.TOP))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Sends the subclass's screen each time the view is created.
        AnalyticsClient.sendScreenEvent(screen)
    }

    fun updateNavigationButtons(showBack: Boolean, showClose: Boolean) {
        backButton?.isVisible = showBack
        closeButton?.isVisible = showClose
    }

    /** Shows the first step, unless the gate was restored with its steps. */
    fun openFirstStep(step: () -> StepFragment) {
        // After re-creation the child fragment manager restores the shown step by itself, so
        // adding one here would stack a second step.
        if (childFragmentManager.findFragmentById(R.id.gate_fragment_steps) != null) return
        childFragmentManager.beginTransaction().replace(R.id.gate_fragment_steps, step()).commit()
    }

    /** Shows the next step; back returns to the one before. */
    fun openStep(step: StepFragment) {
        // Back undoes this replace and shows the previous step.
        childFragmentManager.beginTransaction().replace(R.id.gate_fragment_steps, step).addToBackStack(null).commit()
    }

    override fun onBackPressed(): Boolean {
        // Always consumes back, either by popping one step or by closing the gate.
        if (childFragmentManager.backStackEntryCount > 0) childFragmentManager.popBackStack() else closeGateStack()
        return true
    }

    /** Closes the gate with all its steps. */
    open fun closeGateStack() {
        finish()
    }

    /**
     * The message is the first and only step and is kept off the back stack, so back closes the
     * gate.
     */
    protected fun openMessage(title: String, message: String) = openFirstStep { MessageStepFragment.newInstance(title, message) }
}

/** A step that only tells what the viewer must do. */
class MessageStepFragment : StepFragment() {
    override fun createContentView(container: ViewGroup?) {
        title = requireArguments().getString(TITLE)
        description = requireArguments().getString(MESSAGE)
    }

    companion object {
        private const val TITLE = "MessageStepFragment.title"
        private const val MESSAGE = "MessageStepFragment.message"
        fun newInstance(title: String, message: String) = MessageStepFragment().apply { arguments = bundleOf(TITLE to title, MESSAGE to message) }
    }
}

/** The sign-in step after the e-mail ([SignInStepFragment]): reports the password typed. */
class PasswordStepFragment : StepFragment() {
    override fun createContentView(container: ViewGroup?) {
        setTitle(R.string.subscription_sign_in_password_title_text)
        // The e-mail saved by the earlier sign-in step becomes the description.
        description = VHXApplication.preferences.subscriptionEmail
        val field = container?.addStepField(R.id.sign_in_password_field, R.string.subscription_password_hint, PASSWORD_INPUT)
        container?.addStepButton(R.id.sign_in_password_button, getString(R.string.subscription_sign_in_title_text)) {
            // Sends the PASSWORD event with the typed text under the same key, which
            // AuthGateFragment reads back. A missing field sends an empty string.
            sendStepEvent(PASSWORD, bundleOf(PASSWORD to field?.text?.toString().orEmpty()))
        }
    }

    companion object {
        const val PASSWORD = "AuthGateFragment.password"
    }
}

/** Signs the viewer in ([FirstStep.SIGN_IN]: e-mail, password, success); sign up and a purchase's registration are told. */
class AuthGateFragment : GateFragment() {
    /**
     * Only SIGN_IN runs real steps here; the other two show a message and the continue button.
     */
    enum class FirstStep { SIGN_IN, SIGN_UP, RESUME_ASSOCIATION }

    /**
     * A missing argument means SIGN_IN, and an unknown name throws from valueOf.
     */
    private val step get() = FirstStep.valueOf(requireArguments().getString(STEP) ?: FirstStep.SIGN_IN.name)

    override val screen get() = if (step == FirstStep.SIGN_UP) Screen.ACCOUNT_CREATION else Screen.ROADBLOCK
    /**
     * SIGN_IN has no launch mode, so that gate shows no continue button.
     */
    override val launchMode get() = when (step) {
        FirstStep.SIGN_IN -> null
        FirstStep.SIGN_UP -> LaunchMode.SIGN_UP
        FirstStep.RESUME_ASSOCIATION -> LaunchMode.FINISH_SUBSCRIPTION
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        updateNavigationButtons(true, true)
        // The bundle's "GateFragment.stepEvent" value names the event, and unknown events are
        // ignored. A registered e-mail opens the password step, a password triggers signIn, and
        // allSet closes the gate. Registering with the view lifecycle stops the listener along
        // with the view.
        childFragmentManager.setFragmentResultListener("GateFragment.stepEvent", viewLifecycleOwner) { _, bundle ->
            when (bundle.getString("GateFragment.stepEvent")) {
                "AuthGateFragment.registeredEmail" -> openStep(PasswordStepFragment())
                PasswordStepFragment.PASSWORD -> signIn(bundle.getString(PasswordStepFragment.PASSWORD).orEmpty())
                "GateFragment.allSet" -> closeGateStack()
            }
        }
        // Does nothing when a restored step is already shown.
        when (step) {
            FirstStep.SIGN_IN -> openFirstStep { SignInStepFragment.newInstance(false) }
            FirstStep.SIGN_UP -> openMessage(getString(R.string.tv_gate_sign_up_title), getString(R.string.tv_gate_sign_up_message))
            FirstStep.RESUME_ASSOCIATION -> openMessage(getString(R.string.tv_gate_registration_title), getString(R.string.tv_gate_registration_message))
        }
    }

    private fun signIn(password: String) {
        // Only a TV or phone home activity has a handler; in any other activity, sign-in returns
        // without doing anything.
        val handler = (activity as? TvHomeActivity)?.subscriptionHandler ?: (activity as? HomeActivity)?.subscriptionHandler ?: return
        // On failure it shows a toast and stays on the password step. On success it refreshes the
        // TV activity's permissions and pushes the success step.
        SubscriptionManager(requireActivity(), handler).authenticate(VHXApplication.preferences.subscriptionEmail.orEmpty(), password) { signedIn ->
            if (!signedIn) return@authenticate VHXApplication.showToast(R.string.subscription_sign_in_incorrect_password_error)
            (activity as? TvHomeActivity)?.updatePermission()
            openStep(SuccessStepFragment.newInstance(false))
        }
    }

    companion object {
        private const val STEP = "AuthGateFragment.step"
        private const val FROM_ITEM = "AuthGateFragment.fromItem"

        fun newInstance(step: FirstStep, fromItem: Boolean = false) = AuthGateFragment().apply {
            arguments = bundleOf(STEP to step.name, FROM_ITEM to fromItem)
        }
    }
}

/** Asks the viewer to subscribe to the site's plan. */
class SubscriptionGateFragment : GateFragment() {
    override val screen get() = Screen.CHECKOUT
    /**
     * Logged-in viewers go to renew and everyone else to start.
     */
    override val launchMode get() = if (VHXApplication.preferences.isLoggedIn) LaunchMode.RENEW else LaunchMode.START

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        openMessage(getString(R.string.tv_gate_subscribe_title), getString(R.string.tv_gate_subscribe_message))
    }
}

/** Offers to buy or rent the item (a TVOD product). */
class TvodGateFragment : GateFragment() {
    /**
     * Falls back to CHECKOUT when no screen name was stored.
     */
    override val screen get() = Screen.valueOf(requireArguments().getString(SCREEN) ?: Screen.CHECKOUT.name)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing title fills the message template with an empty string.
        openMessage(getString(R.string.tv_gate_tvod_title), getString(R.string.tv_gate_tvod_message, requireArguments().getString(TITLE).orEmpty()))
    }

    companion object {
        private const val ITEM = "TvodGateFragment.item"
        private const val TITLE = "TvodGateFragment.title"
        private const val SCREEN = "TvodGateFragment.screen"

        /**
         * The item is also stored under ITEM through FragmentBundleHelper, so it can be fetched
         * again from these arguments.
         */
        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = bundleOf(TITLE to itemContext.item.title, SCREEN to screen.name).also {
                FragmentBundleHelper.putItemContext(it, ITEM, itemContext)
            }
        }
    }
}
