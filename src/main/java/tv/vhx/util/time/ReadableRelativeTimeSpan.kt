/*
 * Expresses a duration as a count of one unit and formats it through plural resources.
 */
package tv.vhx.util.time

import androidx.annotation.PluralsRes
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication

/** A time span in its largest whole unit, e.g. "5 minutes", "2 hours", "3 days". */
class ReadableRelativeTimeSpan(val amount: Long, val unit: TimeSpanUnit) {

    enum class TimeSpanUnit(@PluralsRes val pluralsRes: Int) {
        MINUTES(R.plurals.general_time_span_minutes),
        HOURS(R.plurals.general_time_span_hours),
        DAYS(R.plurals.general_time_span_days),
    }

    /**
     * The amount both picks the plural form and fills in the number.
     */
    override fun toString(): String =
        VHXApplication.res.getQuantityString(unit.pluralsRes, amount.toInt(), amount)

    companion object {
        // Takes the largest unit with a nonzero whole count, truncating. 5,400,000 ms is 0 days
        // and 1 hour, so it reads as 1 hour. Under an hour, including zero or negative input, it
        // reads in minutes, never fewer than 1.
        fun fromMilliseconds(millis: Long): ReadableRelativeTimeSpan {
            val days = TimeUnit.MILLISECONDS.toDays(millis)
            val hours = TimeUnit.MILLISECONDS.toHours(millis)
            return when {
                days > 0 -> ReadableRelativeTimeSpan(days, TimeSpanUnit.DAYS)
                hours > 0 -> ReadableRelativeTimeSpan(hours, TimeSpanUnit.HOURS)
                else -> ReadableRelativeTimeSpan(TimeUnit.MILLISECONDS.toMinutes(millis).coerceAtLeast(1), TimeSpanUnit.MINUTES)
            }
        }
    }
}
