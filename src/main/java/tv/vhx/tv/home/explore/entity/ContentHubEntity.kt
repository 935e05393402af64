package tv.vhx.tv.home.explore.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A content hub as kept on the device (table contentHub). */
@Entity(tableName = "contentHub")
data class ContentHubEntity(
    @PrimaryKey val id: Long,
    val title: String?
)
