package tv.vhx.ui.access

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment.LaunchMode
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.item.ItemContext

/** A TV gate screen: what the viewer must do before watching, and a button back to the item. */
abstract class TvAccessGateFragment : Fragment() {
    protected abstract val screen: Screen
    protected abstract fun title(): String
    protected abstract fun message(): String
    /** The sign in / subscribe screen that continues from this gate, if any. */
    protected open val launchMode: LaunchMode? get() = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(context.getColor(R.color.tv_gate_background))
            addView(TextView(context).apply { text = title(); setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f) })
            addView(TextView(context).apply { text = message(); setPadding(0, 24, 0, 24) })
            launchMode?.let { mode ->
                addView(Button(context).apply {
                    id = R.id.tv_gate_continue
                    setText(R.string.tv_gate_continue)
                    setOnClickListener { parentFragmentManager.popBackStack(); (activity as? TvHomeActivity)?.launchSubscription(mode) }
                })
            }
            addView(Button(context).apply {
                setText(R.string.tv_gate_back)
                setOnClickListener { parentFragmentManager.popBackStack() }
            })
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AnalyticsClient.sendScreenEvent(screen)
    }
}

/** Asks the viewer to sign in ([FirstStep.SIGN_IN]), sign up, or finish a purchase's registration. */
class AuthGateFragment : TvAccessGateFragment() {
    enum class FirstStep { SIGN_IN, SIGN_UP, RESUME_ASSOCIATION }

    private val step get() = FirstStep.valueOf(requireArguments().getString(STEP) ?: FirstStep.SIGN_IN.name)

    override val screen get() = if (step == FirstStep.SIGN_UP) Screen.ACCOUNT_CREATION else Screen.ROADBLOCK
    override val launchMode get() = when (step) {
        FirstStep.SIGN_IN -> LaunchMode.SIGN_IN
        FirstStep.SIGN_UP -> LaunchMode.SIGN_UP
        FirstStep.RESUME_ASSOCIATION -> LaunchMode.FINISH_SUBSCRIPTION
    }

    override fun title(): String = getString(when (step) {
        FirstStep.SIGN_IN -> R.string.tv_gate_sign_in_title
        FirstStep.SIGN_UP -> R.string.tv_gate_sign_up_title
        FirstStep.RESUME_ASSOCIATION -> R.string.tv_gate_registration_title
    })

    override fun message(): String = getString(if (step == FirstStep.RESUME_ASSOCIATION) R.string.tv_gate_registration_message else R.string.tv_gate_sign_in_message)

    companion object {
        private const val STEP = "AuthGateFragment.step"
        private const val FROM_ITEM = "AuthGateFragment.fromItem"

        fun newInstance(step: FirstStep, fromItem: Boolean = false) = AuthGateFragment().apply {
            arguments = bundleOf(STEP to step.name, FROM_ITEM to fromItem)
        }
    }
}

/** Asks the viewer to subscribe to the site's plan. */
class SubscriptionGateFragment : TvAccessGateFragment() {
    override val screen get() = Screen.CHECKOUT
    override val launchMode get() = if (VHXApplication.preferences.isLoggedIn) LaunchMode.RENEW else LaunchMode.START
    override fun title(): String = getString(R.string.tv_gate_subscribe_title)
    override fun message(): String = getString(R.string.tv_gate_subscribe_message)
}

/** Offers to buy or rent the item (a TVOD product). */
class TvodGateFragment : TvAccessGateFragment() {
    override val screen get() = Screen.valueOf(requireArguments().getString(SCREEN) ?: Screen.CHECKOUT.name)
    override fun title(): String = getString(R.string.tv_gate_tvod_title)
    override fun message(): String = getString(R.string.tv_gate_tvod_message, requireArguments().getString(TITLE).orEmpty())

    companion object {
        private const val ITEM = "TvodGateFragment.item"
        private const val TITLE = "TvodGateFragment.title"
        private const val SCREEN = "TvodGateFragment.screen"

        fun newInstance(itemContext: ItemContext<*>, screen: Screen) = TvodGateFragment().apply {
            arguments = bundleOf(TITLE to itemContext.item.title, SCREEN to screen.name).also {
                FragmentBundleHelper.putItemContext(it, ITEM, itemContext)
            }
        }
    }
}
