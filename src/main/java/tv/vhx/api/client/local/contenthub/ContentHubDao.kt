/*
 * Room data access for cached content hubs and their configuration rows. Both entity types are
 * saved with replace-on-conflict. replaceHubs runs a delete-all followed by a bulk insert inside
 * one transaction.
 */
package tv.vhx.api.client.local.contenthub

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import tv.vhx.tv.home.explore.entity.ContentHubConfigEntity
import tv.vhx.tv.home.explore.entity.ContentHubEntity

@Dao
interface ContentHubDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(hubs: List<ContentHubEntity>)

    @Query("DELETE FROM contentHub")
    suspend fun clearContentHubs()

    /**
     * Clearing first removes hubs missing from the new list. The transaction makes the delete and
     * the insert commit or roll back together, so all() never sees an empty or half-written table.
     */
    @Transaction
    suspend fun replaceHubs(hubs: List<ContentHubEntity>) {
        clearContentHubs()
        save(hubs)
    }

    @Query("Select * From contentHub")
    suspend fun all(): List<ContentHubEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(config: ContentHubConfigEntity)

    @Delete
    suspend fun deleteConfig(config: ContentHubConfigEntity)

    @Query("Select * From contentHubConfiguration")
    suspend fun config(): ContentHubConfigEntity
}
