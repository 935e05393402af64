package tv.vhx.api.models.video

import com.valrebex.player.ott.models.video.LiveStatus

import java.util.concurrent.TimeUnit

import tv.vhx.R
import tv.vhx.VHXApplication

/*
    Parent's name
 */

val Video.parentName: String
    get() = metadata?.parentName ?: ""


/*
    Content Type
 */

/**
 * Property to get the Content Type; falls back to 'video' if unknown.
 */
val Video.contentType: String
    get() {
        // A missing metadata or content type both yield "video".
        return metadata?.contentType ?: "video"
    }

/*
    Live
 */

/**
 * Boolean for if a video is a LiveStream that is Ended.
 */
val Video.isLiveOrPending: Boolean
    get() = (this.isLiveStream && this.liveStatus == LiveStatus.ENDED)

/**
 * Boolean for if a video is a LiveStream that is Pending (will be live, but currently isn't).
 *
 */
val Video.isLiveAndPending: Boolean
    get() = (this.isLiveStream && this.liveStatus == LiveStatus.PENDING)

/*
    Time
 */

/**
 * Gets the formatted string for the duration.
 */
val Video.formattedDuration: String
    get() {
        // For 3725 seconds this gives hours 1, minutes 2, seconds 5, which is "01:02:05".
        val hours = TimeUnit.SECONDS.toHours(duration.seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(duration.seconds) % 60
        val seconds = duration.seconds % 60

        val builder = StringBuilder()
        // The hours part is left out when zero, so 125 seconds gives "02:05".
        if (hours > 0) {
            builder.append(String.format("%02d:", hours))
        }
        builder.append(String.format("%02d", minutes))
        builder.append(String.format(":%02d", seconds))

        return builder.toString()
    }

/**
 * Gets the formatted string for the duration in an 'x hours y minutes (z seconds?)' format.
 */
val Video.formattedDurationSuffixed: String
    get() {
        val hours = TimeUnit.SECONDS.toHours(duration.seconds)
        val minutes = TimeUnit.SECONDS.toMinutes(duration.seconds) % 60
        val seconds = (duration.seconds % 60) % 60

        val builder = StringBuilder()
        if (hours >= 1) {
            builder.append(hours)
            builder.append(VHXApplication.getString(R.string.general_time_duration_display_hours_format))
        }
        // Seconds appear only when there are no whole minutes and hours is at most one. So 3725
        // seconds shows hours and minutes only, 45 seconds shows seconds only, and zero gives an
        // empty string.
        if (minutes > 0) {
            builder.append(minutes)
            builder.append(VHXApplication.getString(R.string.general_time_duration_display_minutes_format))
        } else if (hours <= 1 && seconds > 0) {
            builder.append(seconds)
            builder.append(VHXApplication.res.getString(R.string.general_time_duration_display_seconds_format))
        }

        return builder.toString()
    }
