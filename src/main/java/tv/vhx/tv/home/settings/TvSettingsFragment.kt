package tv.vhx.tv.home.settings

import tv.vhx.ui.subscription.stepviews.StepFragment

/** The TV settings screen: a step screen (the TV settings' own work fills it in). */
abstract class TvSettingsFragment : StepFragment()
