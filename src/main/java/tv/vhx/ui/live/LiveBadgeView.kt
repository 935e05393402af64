package tv.vhx.ui.live

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.valrebex.player.ott.models.video.LiveStatus
import java.text.DateFormat
import java.util.Date
import tv.vhx.R
import tv.vhx.api.models.live.LiveInfo

/** What the live badge on a thumbnail says. */
sealed interface ThumbLiveBadgeState {
    object Live : ThumbLiveBadgeState
    data class Scheduled(val date: Date?) : ThumbLiveBadgeState
    data class Offline(val message: String) : ThumbLiveBadgeState
}

/** The badge for this live state; [showDate] adds the start date of a scheduled event. */
fun LiveInfo.toLiveBadgeViewState(showDate: Boolean): ThumbLiveBadgeState = when (status) {
    LiveStatus.STARTED -> ThumbLiveBadgeState.Live
    LiveStatus.ENDED, LiveStatus.DISCONNECTED -> ThumbLiveBadgeState.Offline(description.orEmpty())
    else -> ThumbLiveBadgeState.Scheduled(scheduleDate?.takeIf { showDate })
}

/** The live badge of a thumbnail. */
class LiveBadgeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    fun setState(state: ThumbLiveBadgeState) {
        text = when (state) {
            ThumbLiveBadgeState.Live -> context.getString(R.string.live_badge_live)
            is ThumbLiveBadgeState.Scheduled -> state.date?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }
                ?: context.getString(R.string.live_badge_upcoming)
            is ThumbLiveBadgeState.Offline -> state.message
        }
    }
}
