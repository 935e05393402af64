package tv.vhx.tv.home.explore.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.key.KeyEvent

/** Moves a featured row on to its next item by itself, until the user presses a key in it. */
class AutoCycleState(
    private val enabled: Boolean,
    private val listState: LazyListState,
    private val requesters: List<FocusRequester>,
) {
    private var interacted = false
    private var hasFocus = false

    val shouldAutoScroll: Boolean get() = enabled && !interacted && requesters.size > 1

    fun onRowFocusChanged(state: FocusState) {
        hasFocus = state.hasFocus
    }

    /** Any key in the row stops the cycling; the key itself goes on to the row. */
    fun onKeyEvent(event: KeyEvent): Boolean {
        interacted = true
        return false
    }

    suspend fun scrollToNextItem() {
        val next = (listState.firstVisibleItemIndex + 1) % requesters.size
        if (hasFocus) requesters[next].requestFocus() else listState.animateScrollToItem(next)
    }
}

@Composable
fun rememberAutoCycleState(enabled: Boolean, listState: LazyListState, requesters: List<FocusRequester>): AutoCycleState =
    remember(enabled, listState, requesters) { AutoCycleState(enabled, listState, requesters) }
