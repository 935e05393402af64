package tv.vhx.tv.home.library

import tv.vhx.ui.subscription.stepviews.StepFragment

/** The TV library's screen when it has nothing to show: a step screen (the TV library's own work fills it in). */
abstract class TvLibraryEmptyFragment : StepFragment()
