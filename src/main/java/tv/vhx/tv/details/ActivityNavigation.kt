package tv.vhx.tv.details

import androidx.fragment.app.FragmentActivity
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget

/** Shows [target] when this activity hosts screens (the TV home). */
fun FragmentActivity.navigateTo(target: NavigationTarget) {
    (this as? NavigationController)?.navigateTo(target)
}
