package tv.vhx.api.models.video.playstate

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.SerializedName

/** Where the user stopped watching a video (seconds), and when (epoch seconds). */
@Entity(tableName = "play_states")
data class PlayState(
    @PrimaryKey @ColumnInfo(name = "videoId") @SerializedName("video_id") var videoId: Long = 0,
    @ColumnInfo(name = "timecode") @SerializedName("timecode") var timecode: Long = 0,
    @ColumnInfo(name = "duration") @SerializedName("duration") var duration: Long = 0,
    @ColumnInfo(name = "completed") @SerializedName("completed") var completed: Boolean = false,
    @ColumnInfo(name = "timestamp") @SerializedName("timestamp") var timestamp: Long = 0
)
