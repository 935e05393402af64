package tv.vhx.ui.subscription

/** How the subscription gate comes on screen. */
enum class LaunchAnimation { FADE, SLIDE }
