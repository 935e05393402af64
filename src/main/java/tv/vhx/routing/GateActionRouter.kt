package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment

/** The TV gate screen for a denied action, from [screen]: sign in, or subscribe. */
class GateActionRouter(val screen: Screen) {
    fun getTargetFor(gateAction: GateAction): NavigationTarget = when (gateAction) {
        GateAction.SignIn -> NavigationTarget.Screen(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
        is GateAction.Subscribe -> NavigationTarget.Screen(SubscriptionGateFragment())
    }
}
