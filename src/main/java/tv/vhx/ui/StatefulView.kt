package tv.vhx.ui

/** A view drawn entirely from a state value: each new state is rendered in full. */
interface StatefulView<S> {
    fun render(state: S)
}
