package tv.vhx.util

import java.util.Locale
import java.util.concurrent.TimeUnit

object TimecodeFormatter {

    /** A duration in milliseconds as "m:ss", or "h:mm:ss" when it has hours or [alwaysShowHours]. */
    fun format(millis: Long, alwaysShowHours: Boolean): String {
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(millis.coerceAtLeast(0))
        val hours = totalSeconds / 3600
        val minutes = totalSeconds % 3600 / 60
        val seconds = totalSeconds % 60
        return if (hours > 0 || alwaysShowHours) {
            String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.US, "%d:%02d", minutes, seconds)
        }
    }
}
