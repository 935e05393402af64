package tv.vhx.util.agesignals

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import tv.vhx.VHXApplication

/** What is known of the viewer's age: a supervised (kids) viewer, or nothing that limits tracking. */
enum class AgeSignalsStatus { SUPERVISED, UNKNOWN }

object AgeSignalsIntegration {

    /** The viewer's status, from the active profile. */
    val ageSignalsStatusFlow: StateFlow<AgeSignalsStatus?>
        get() = MutableStateFlow(if (VHXApplication.preferences.activeProfileKidsMode) AgeSignalsStatus.SUPERVISED else AgeSignalsStatus.UNKNOWN)
}

/** Supervised viewers are not tracked. */
fun AgeSignalsStatus.getAnalyticsAllowed(): Boolean = this != AgeSignalsStatus.SUPERVISED
