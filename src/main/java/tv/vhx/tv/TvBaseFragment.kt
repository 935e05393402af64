package tv.vhx.tv

import androidx.fragment.app.Fragment

/** Base of the TV screens: the shown screen may take the back key first. */
abstract class TvBaseFragment : Fragment() {
    /** True when the screen handled back itself. */
    open fun onBackPressed(): Boolean = false
}
