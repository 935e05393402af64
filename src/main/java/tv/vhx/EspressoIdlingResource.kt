package tv.vhx

import java.util.concurrent.atomic.AtomicInteger

/** Counts the work in flight that UI tests wait for; idle at zero. */
object EspressoIdlingResource {

    private val counter = AtomicInteger(0)

    fun increment() {
        counter.incrementAndGet()
    }

    fun decrement() {
        counter.updateAndGet { if (it > 0) it - 1 else 0 }
    }
}
