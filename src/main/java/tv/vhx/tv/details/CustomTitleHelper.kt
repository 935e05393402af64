package tv.vhx.tv.details

import android.view.View
import android.view.ViewGroup
import androidx.leanback.widget.TitleHelper

/** Keeps a grid's title (and the subtitle under it) on screen while the grid scrolls. */
class CustomTitleHelper(sceneRoot: ViewGroup, titleView: View) : TitleHelper(sceneRoot, titleView) {
    override fun showTitle(show: Boolean) = super.showTitle(true)
}
