package tv.vhx.util

import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import tv.vhx.R
import tv.vhx.VHXApplication

/** Dates as the screens show them, in the device's locale and time zone. */
object DateUtils {

    private fun timeFormat(): java.text.DateFormat = DateFormat.getTimeFormat(VHXApplication.context)

    private fun format(pattern: String, date: Date): String =
        SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), pattern), Locale.getDefault()).format(date)

    /** e.g. "Mon, Jan 5" or, with the time, "Mon, Jan 5, 8:00 PM". */
    fun getFormattedDateTime(date: Date, showTime: Boolean): String {
        val day = format("EEEMMMd", date)
        return if (showTime) "$day, ${timeFormat().format(date)}" else day
    }

    /** When a coming-soon item opens, e.g. "Monday, January 5 at 8:00 PM". */
    fun getComingSoonFormattedTime(date: Date): String =
        VHXApplication.getString(R.string.general_date_at_time_format, format("EEEEMMMMd", date), timeFormat().format(date))

    /** The time of a chat message: just the time for today, else the day and the time. */
    fun getLiveChatFormattedTime(date: Date): String {
        val today = Calendar.getInstance()
        val then = Calendar.getInstance().apply { time = date }
        val sameDay = today.get(Calendar.YEAR) == then.get(Calendar.YEAR) && today.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
        return if (sameDay) timeFormat().format(date) else "${format("MMMd", date)}, ${timeFormat().format(date)}"
    }
}
