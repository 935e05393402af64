package tv.vhx.tv.home.explore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.stateIn

/** A state flow whose upstream can be collected again from the start, e.g. to retry after an error. */
interface RestartableStateFlow<out T> : StateFlow<T> {
    fun restart()
}

/** Like stateIn; each [RestartableStateFlow.restart] shows [initialValue] and collects this flow anew. */
@OptIn(ExperimentalCoroutinesApi::class)
fun <T> Flow<T>.restartableStateIn(scope: CoroutineScope, started: SharingStarted, initialValue: T): RestartableStateFlow<T> {
    val restarts = MutableStateFlow(0)
    val state = restarts.flatMapLatest { this.onStart { emit(initialValue) } }.stateIn(scope, started, initialValue)
    return object : RestartableStateFlow<T>, StateFlow<T> by state {
        override fun restart() {
            restarts.value++
        }
    }
}
