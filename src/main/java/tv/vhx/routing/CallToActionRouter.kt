package tv.vhx.routing

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.subscription.SubscriptionFragment

/** Where a phone gate call to action leads, from [screen]: the subscription gate (sign in, sign up, subscribe), or how to buy. */
class CallToActionRouter(val screen: Screen) {
    fun getTargetFor(callToAction: CallToAction): NavigationTarget = when (callToAction) {
        is CallToAction.Purchase, CallToAction.ViewPurchaseOptions, CallToAction.HowToWatch, CallToAction.PendingPurchase ->
            NavigationTarget.Message(VHXApplication.context.getString(R.string.details_purchase_message))
        else -> NavigationTarget.Screen(SubscriptionFragment.newInstance(), SubscriptionFragment::class.java.name)
    }
}
