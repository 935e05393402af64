package tv.vhx.tv.home.settings

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.Presenter

/** The settings lists' adapter: the preferences shown, in order. */
class Adapter(presenter: Presenter) : ArrayObjectAdapter(presenter) {
    fun addAll(items: Collection<*>) = addAll(size(), items)
}
