/*
 * Builds live-badge state: getLiveInfo picks status and schedule by item kind, and liveInfo
 * formats them. A Video counts only as a live stream; an event without a latest video shows as
 * ended, undated.
 */
package tv.vhx.api.models.live

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import java.text.DateFormat
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video

/** The live state of a live video or live event; null for anything that is not live. */
fun Item.getLiveInfo(): LiveInfo? = when (this) {
    is Video -> if (isLiveStream) liveInfo(liveStatus, scheduledAt) else null
    is LiveEventVideo -> liveInfo(status, scheduledAt)
    is LiveEvent -> latestVideo?.let { liveInfo(it.status, it.scheduledAt) } ?: liveInfo(LiveStatus.ENDED, null)
    else -> null
}

private fun liveInfo(status: LiveStatus?, scheduledAt: Date?): LiveInfo {
    // Formatted in the default locale with a medium date and a short time.
    val date = scheduledAt?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }
    // ENDED reads "streamed on <date>" when a date exists and the plain ended text otherwise. Any
    // other status, including null, gives the scheduled text, or null when there is no date.
    val description = when (status) {
        LiveStatus.STARTED -> VHXApplication.getString(R.string.models_live_now_text)
        LiveStatus.DISCONNECTED -> VHXApplication.getString(R.string.models_live_disconnected_text)
        LiveStatus.ENDED -> date?.let { VHXApplication.context.getString(R.string.models_live_streamed_on_text, it) }
            ?: VHXApplication.getString(R.string.models_live_ended_text)
        else -> date?.let { VHXApplication.context.getString(R.string.models_live_scheduled_text, it) }
    }
    return LiveInfo(status, scheduledAt, description)
}
