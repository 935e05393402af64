package tv.vhx.api.models.video.playstate

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/**
 * Where the user stopped watching a video ([timeCode] and [duration] in seconds) and when
 * ([timestamp], epoch seconds); stored in the offline-content database (table play_states).
 */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey @ColumnInfo(name = "videoId") @SerializedName("video_id") var videoId: Long = 0,
    @ColumnInfo(name = "timeCode") @SerializedName("timecode") var timeCode: Long = 0,
    @ColumnInfo(name = "duration") @SerializedName("duration") var duration: Long = 0,
    @ColumnInfo(name = "completed") @SerializedName("completed") var completed: Boolean = false,
    @ColumnInfo(name = "timestamp") @SerializedName("timestamp") var timestamp: Long = 0
)
