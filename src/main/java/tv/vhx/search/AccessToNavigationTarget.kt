package tv.vhx.search

import androidx.fragment.app.Fragment
import io.reactivex.functions.Function
import tv.vhx.R
import tv.vhx.controllers.access.GateAction
import tv.vhx.navigation.NavigationTarget

/** Where a denied action from [fragment] leads; the phone's sign-in and plan gates are not in this build, so the viewer is told what to do. */
fun accessToNavigationTarget(fragment: Fragment) = Function<GateAction, NavigationTarget> { action ->
    NavigationTarget.Message(when (action) {
        GateAction.SignIn -> fragment.getString(R.string.search_gate_sign_in)
        is GateAction.Subscribe -> action.plan?.let { fragment.getString(R.string.search_gate_subscribe_to, it) } ?: fragment.getString(R.string.search_gate_subscribe)
    })
}
