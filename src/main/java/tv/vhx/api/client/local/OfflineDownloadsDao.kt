/*
 * Gives the download manager its own queries on offline_videos and offline_subtitles. The updates
 * each change only their own columns, so progress, status and file writes do not overwrite one
 * another's values. Subtitles are saved with REPLACE and read by id or by status.
 */
package tv.vhx.api.client.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import io.reactivex.Single
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

/** What the download manager writes: download progress and files of offline videos, and their subtitles. */
@Dao
interface OfflineDownloadsDao {
    /**
     * The same query as OfflineVideoDao.withStatus, delivered as a Single instead of through a
     * suspend function.
     */
    @Query("SELECT * FROM offline_videos WHERE status = :status ORDER BY downloadOrder")
    fun withStatus(status: DownloadStatus): Single<List<OfflineVideo>>

    /**
     * Changes only the byte counters, leaving the rest of the row untouched.
     */
    @Query("UPDATE offline_videos SET currentBytes = :currentBytes, totalBytes = :totalBytes WHERE id = :id")
    fun updateProgress(id: Long, currentBytes: Long, totalBytes: Long)

    @Query("UPDATE offline_videos SET status = :status WHERE id = :id")
    fun updateStatus(id: Long, status: DownloadStatus)

    @Query("UPDATE offline_videos SET file = :file WHERE id = :id")
    fun updateFile(id: Long, file: String)

    @Query("SELECT * FROM offline_subtitles WHERE id = :id")
    fun subtitle(id: String): Single<OfflineSubtitle>

    @Query("SELECT * FROM offline_subtitles WHERE status = :status")
    fun subtitlesWithStatus(status: DownloadStatus): Single<List<OfflineSubtitle>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun saveSubtitle(subtitle: OfflineSubtitle)

    /**
     * Deletes every subtitle row, whichever video it belongs to.
     */
    @Query("DELETE FROM offline_subtitles")
    fun deleteSubtitles()
}
