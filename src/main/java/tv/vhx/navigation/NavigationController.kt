package tv.vhx.navigation

/** A screen host that can show a [NavigationTarget] (the phone HomeActivity, the TV home). */
interface NavigationController {
    fun navigateTo(target: NavigationTarget)
}
