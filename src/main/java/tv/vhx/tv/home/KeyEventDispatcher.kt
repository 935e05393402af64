package tv.vhx.tv.home

import android.view.KeyEvent

/** A TV screen that sees key events before its views; true consumes the event. */
interface KeyEventDispatcher {
    fun dispatch(event: KeyEvent?): Boolean
}
