package tv.vhx.tv.home.explore.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** How the hubs are navigated (table contentHubConfiguration, a single row). */
@Entity(tableName = "contentHubConfiguration")
data class ContentHubConfigEntity(
    @PrimaryKey val id: Int = 0,
    val hubNavType: String?
)
