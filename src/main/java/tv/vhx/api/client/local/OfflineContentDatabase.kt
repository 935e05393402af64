/*
 * Defines the Room DAOs and database for what is kept on the device: downloaded videos, their text
 * tracks, play states and local resume info. The database class also exposes the thumbnail badge
 * and download-manager DAOs. Several of those DAOs touch the same offline_videos table. Queries
 * come in several forms: RxJava Single, Flowable and Completable, LiveData, Flow, suspend
 * functions, and plain blocking calls. The plain calls can run on the main thread because build
 * allows main-thread queries. build opens offline_content.db at version 11, with migrations from
 * versions 9 and 10.
 */
package tv.vhx.api.client.local

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Database
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.Update
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single
import kotlinx.coroutines.flow.Flow
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_10_to_11
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_9_to_10
import tv.vhx.api.client.local.thumbnailbadges.ThumbnailBadgesConfig
import tv.vhx.api.client.local.thumbnailbadges.ThumbnailBadgesConfigDao
import tv.vhx.api.models.ModelConverters
import tv.vhx.api.models.resume.LocalResumeInfo
import tv.vhx.api.models.video.ApiTextTrack
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.OfflineVideo
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.OfflineSubtitle

@Dao
interface OfflineVideoDao {
    /**
     * All three list queries return rows in downloadOrder, which is queue order. They differ only
     * in how results are delivered.
     */
    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun all(): Single<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsLiveData(): LiveData<List<OfflineVideo>>

    @Query("SELECT * FROM offline_videos ORDER BY downloadOrder")
    fun allAsFlow(): Flow<List<OfflineVideo>>

    /**
     * Room re-runs an observable query when offline_videos changes, so this keeps emitting the
     * video's latest row.
     */
    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun getAsFlowable(id: Long): Flowable<OfflineVideo?>

    @Query("SELECT * FROM offline_videos WHERE id = :id")
    fun get(id: Long): Single<OfflineVideo?>

    /**
     * With ORDER BY downloadOrder and LIMIT 1, this picks the earliest-queued video with the given
     * status.
     */
    @Query("SELECT * FROM offline_videos WHERE status = :status ORDER BY downloadOrder LIMIT 1")
    fun firstWithStatus(status: DownloadStatus): Single<OfflineVideo?>

    /**
     * A blocking call that returns the count directly, with no RxJava wrapper.
     */
    @Query("SELECT COUNT(*) FROM offline_videos WHERE status = :status")
    fun countWithStatus(status: DownloadStatus): Int

    /**
     * COUNT(*) > 0 evaluates to 1 or 0, which Room reads as a Boolean.
     */
    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id")
    fun has(id: Long): Single<Boolean>

    @Query("SELECT COUNT(*) > 0 FROM offline_videos WHERE id = :id AND status = :status")
    fun hasStatus(id: Long, status: DownloadStatus): Single<Boolean>

    @Query("SELECT * FROM offline_videos WHERE status = :status ORDER BY downloadOrder")
    suspend fun withStatus(status: DownloadStatus): List<OfflineVideo>

    /**
     * Returns every video whose status differs from the one given, in queue order.
     */
    @Query("SELECT * FROM offline_videos WHERE status != :status ORDER BY downloadOrder")
    fun notWithStatus(status: DownloadStatus): Single<List<OfflineVideo>>

    /**
     * The next order is one above the current maximum. For orders 3 and 7 it returns 8; on an
     * empty table MAX is null, so COALESCE gives 0 and the result is 1. Gaps left by deleted rows
     * are not reused.
     */
    @Query("SELECT COALESCE(MAX(downloadOrder), 0) + 1 FROM offline_videos")
    suspend fun nextDownloadOrder(): Int

    @Query("SELECT COUNT(*) FROM offline_videos")
    fun count(): Single<Int>

    /**
     * With REPLACE, a row that conflicts on a key is removed and this one is inserted in its
     * place.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(video: OfflineVideo)

    @Update
    fun update(video: OfflineVideo)

    @Delete
    fun delete(video: OfflineVideo)

    @Query("DELETE FROM offline_videos WHERE id = :id")
    fun delete(id: Long)

    @Query("DELETE FROM offline_videos")
    fun deleteAll()

    /**
     * Writes only the three license columns and leaves status, progress and path as they are.
     */
    @Query("UPDATE offline_videos SET licenseUrl = :licenseUrl, expirationDate = :expirationDate, offlineLicenseId = :offlineLicenseId WHERE id = :id")
    fun updateLicense(id: Long, licenseUrl: String?, expirationDate: Long, offlineLicenseId: ByteArray?)

    @Query("UPDATE offline_videos SET path = :path WHERE id = :id")
    fun updateDownloadPath(id: Long, path: String)
}

@Dao
interface ApiTextTrackDao {
    @Query("SELECT * FROM api_text_tracks WHERE videoId = :videoId")
    fun forVideo(videoId: Long): Single<List<ApiTextTrack>>

    @Query("SELECT * FROM api_text_tracks WHERE status = :status")
    fun withStatus(status: DownloadStatus): Single<List<ApiTextTrack>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(track: ApiTextTrack)

    /**
     * Removes every text track stored for the video in one statement.
     */
    @Query("DELETE FROM api_text_tracks WHERE videoId = :videoId")
    fun deleteForVideo(videoId: Long)

    @Query("DELETE FROM api_text_tracks")
    fun deleteAll()
}

@Dao
interface PlayStateDao {
    /**
     * The same query twice: a Single for RxJava callers, and a blocking call that returns null
     * when there is no row.
     */
    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun playStateSingle(videoId: Long): Single<PlayState>

    @Query("SELECT * FROM play_states WHERE videoId = :videoId")
    fun find(videoId: Long): PlayState?

    @Query("SELECT * FROM play_states WHERE videoId IN (:videoIds)")
    fun playStatesForVideos(videoIds: List<Long>): Single<List<PlayState>>

    /** A play state (at most one) updated at or after the cutoff, in epoch seconds. */
    @Query("SELECT * FROM play_states WHERE timestamp >= :cutoffSeconds LIMIT 1")
    fun anyRecentPlayState(cutoffSeconds: Long): Single<List<PlayState>>

    /**
     * Saves the whole list with REPLACE, so each play state overwrites any stored row that
     * conflicts with it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(playStates: List<PlayState>)

    /**
     * As with the other Completable queries here, Room runs the statement only when the
     * Completable is subscribed.
     */
    @Query("DELETE FROM play_states")
    fun clear(): Completable
}

@Dao
interface LocalResumeInfoDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun save(info: LocalResumeInfo): Completable

    @Query("SELECT * FROM local_resume_info WHERE id = :id")
    fun get(id: Long): Single<LocalResumeInfo>

    @Query("DELETE FROM local_resume_info")
    fun clear(): Completable

    @Query("DELETE FROM local_resume_info WHERE id = :id")
    fun delete(id: Long): Completable
}

/** What stays on the device across sign-ins: downloads, their text tracks, play states and resume info. */
@Database(
    entities = [
        OfflineVideo::class, ApiTextTrack::class, OfflineSubtitle::class, PlayState::class,
        LocalResumeInfo::class, ThumbnailBadgesConfig::class
    ],
    version = 11,
    exportSchema = false
)
/**
 * ModelConverters supplies Room's conversions for column types it cannot store directly.
 */
@TypeConverters(ModelConverters::class)
abstract class OfflineContentDatabase : RoomDatabase() {
    abstract fun offlineVideos(): OfflineVideoDao
    abstract fun textTracks(): ApiTextTrackDao
    abstract fun playStates(): PlayStateDao
    abstract fun resumeInfo(): LocalResumeInfoDao
    abstract fun thumbnailBadgesConfig(): ThumbnailBadgesConfigDao
    /**
     * This DAO works on the same offline_videos table as offlineVideos(), plus the
     * offline_subtitles table.
     */
    abstract fun downloads(): OfflineDownloadsDao

    companion object {
        /**
         * Both migrations are registered so that databases at version 9 or 10 are upgraded to 11.
         */
        fun build(context: Context): OfflineContentDatabase = Room.databaseBuilder(context, OfflineContentDatabase::class.java, "offline_content.db")
            .addMigrations(OfflineContentDbMigration_9_to_10, OfflineContentDbMigration_10_to_11).allowMainThreadQueries().build()
    }
}
