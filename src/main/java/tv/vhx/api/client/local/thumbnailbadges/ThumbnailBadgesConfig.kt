package tv.vhx.api.client.local.thumbnailbadges

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query
import tv.vhx.VHXApplication

/** How thumbnail badges look (table thumbnail_badges_config); the latest row is the one in force. */
@Entity(tableName = "thumbnail_badges_config")
data class ThumbnailBadgesConfig(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val position: String? = null,
    val fontFamily: String? = null,
    val fontWeight: String? = null,
    val defaultBackgroundColor: String? = null,
    val defaultLabelColor: String? = null,
    val alternativeBackgroundColor: String? = null,
    val alternativeLabelColor: String? = null
) {
    companion object {
        /** The stored config, or null when none is stored. */
        suspend fun load(): ThumbnailBadgesConfig? = VHXApplication.offlineContentDatabase.thumbnailBadgesConfig().latest()
    }
}

@Dao
interface ThumbnailBadgesConfigDao {
    @Query("SELECT * FROM thumbnail_badges_config ORDER BY id DESC LIMIT 1")
    suspend fun latest(): ThumbnailBadgesConfig?
}
