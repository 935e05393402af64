package tv.vhx.util

import tv.vhx.EspressoIdlingResource

/** Counts the app-wide busy marks one screen took, so it can give back exactly those. */
class IdlingBalance {

    private var taken = 0

    @Synchronized
    fun take() {
        taken++
        EspressoIdlingResource.increment()
    }

    @Synchronized
    fun release() {
        if (taken == 0) return
        taken--
        EspressoIdlingResource.decrement()
    }

    @Synchronized
    fun releaseAll() {
        repeat(taken) { EspressoIdlingResource.decrement() }
        taken = 0
    }
}
