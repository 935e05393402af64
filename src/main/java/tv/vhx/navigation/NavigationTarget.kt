package tv.vhx.navigation

import androidx.fragment.app.Fragment

/** Where a tap leads: a screen ([fragment]) shown over the current one, its back stack entry named [tag]. */
sealed class NavigationTarget {
    class Screen(val fragment: Fragment, val tag: String? = null) : NavigationTarget()
    /** A notice shown in place of a screen this build lacks (the phone's sign-in and plan gates). */
    class Message(val text: String) : NavigationTarget()
}
