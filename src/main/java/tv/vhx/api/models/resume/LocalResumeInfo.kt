package tv.vhx.api.models.resume

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** Where the user is in a series, kept on the device (table local_resume_info): last season and video. */
@Entity(tableName = "local_resume_info")
data class LocalResumeInfo(
    @PrimaryKey @ColumnInfo(name = "id") var id: Long = 0,
    @ColumnInfo(name = "seasonId") var seasonId: Long? = null,
    @ColumnInfo(name = "videoId") var videoId: Long? = null,
    @ColumnInfo(name = "updatedAt") var updatedAt: Long = System.currentTimeMillis()
)
