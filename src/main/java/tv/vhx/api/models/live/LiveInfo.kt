package tv.vhx.api.models.live

import com.valrebex.player.ott.models.video.LiveStatus
import java.util.Date

/** What a live badge shows: the stream's state, when it is scheduled, and a line about it. */
data class LiveInfo(val status: LiveStatus?, val scheduleDate: Date?, val description: String?)
