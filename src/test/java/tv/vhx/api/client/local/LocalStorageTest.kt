/*
 * Covers two parts of local storage. First, items saved through a site's storage (a live event, a
 * collection's mixed items) come back unchanged from Room. Second, an offline database built with
 * plain SQLite at schema version 9 is opened through OfflineContentDatabase.build and migrated.
 * The migration test keeps its database file apart from the app's by wrapping the application
 * context.
 */
package tv.vhx.api.client.local

import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import java.io.File
import com.valrebex.player.ott.models.video.LiveStatus
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage

@RunWith(RobolectricTestRunner::class)
class LocalStorageTest {

    /** What the site's storage keeps comes back from Room, as the LOCAL strategy reads it. */
    @Test
    fun storedItemsComeBackFromRoom() {
        // Storage scoped to site id 1. The reads below go through the same scoped object that
        // saved.
        val siteStorage = VimeoOTTLocalStorage.withSite(1)
        // createdAt has a millisecond part (123). The equality check below therefore also covers
        // timestamps surviving storage at millisecond precision.
        val event = LiveEvent(id = 7, title = "Launch", createdAt = Date(1_700_000_000_123), latestVideo = LiveEventVideo(id = 70, status = LiveStatus.STARTED))
        siteStorage.liveEvent().saveAsync(event).blockingGet()
        // saveAsync must complete, through its blockingGet, before the read, or get(7) could run
        // ahead of the insert.
        assertEquals(event, siteStorage.liveEvent().get(7).blockingGet())

        val series = siteStorage.collection(3)
        // A page mixing a Video and a Collection is saved with page index 1. The read must keep
        // both their order and their concrete types.
        series.saveItems(CollectionItemsPage(listOf(Video(id = 31, title = "Pilot"), Collection(id = 32, title = "Season 2"))), 1).blockingGet()
        val items = series.items().blockingGet()
        assertEquals(listOf("Pilot", "Season 2"), listOf((items[0] as Video).title, (items[1] as Collection).title))
    }

    /** An offline database of version 9, made with plain SQLite, opens at the current version with its downloads. */
    @Test
    fun offlineDatabaseMigratesFromVersion9() {
        // The old database stands under a name of its own: the app's threads keep the app's database file.
        val context = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Every database name asked through this context gets the prefix version9_. Building
            // the database below therefore opens this file, not the one the app's own threads hold
            // open.
            override fun getDatabasePath(name: String): File = super.getDatabasePath("version9_$name")
        }
        // openOrCreateDatabase does not create missing directories, so the parent directory is
        // made first.
        val file = context.getDatabasePath("offline_content.db").apply { parentFile?.mkdirs() }
        // Creates the version 9 schema by hand, then inserts one downloaded video (id 5, 'Pilot')
        // for the migration to carry over.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            listOf(
                "CREATE TABLE offline_videos (id INTEGER NOT NULL, title TEXT, thumbnailUrl TEXT, duration INTEGER NOT NULL, parentName TEXT, productIds TEXT, status INTEGER NOT NULL, currentBytes INTEGER NOT NULL, totalBytes INTEGER NOT NULL, downloadId INTEGER NOT NULL, downloadOrder INTEGER NOT NULL, path TEXT, file TEXT, qualitySelfUrl TEXT, mimeType TEXT, licenseUrl TEXT, expirationDate INTEGER NOT NULL, offlineLicenseId BLOB, subtitles TEXT, PRIMARY KEY(id))",
                "CREATE TABLE api_text_tracks (id TEXT NOT NULL, videoId INTEGER NOT NULL, label TEXT, language TEXT, url TEXT, path TEXT, status INTEGER NOT NULL, PRIMARY KEY(id, videoId))",
                "CREATE TABLE offline_subtitles (id TEXT NOT NULL, subtitleId INTEGER NOT NULL, label TEXT, language TEXT, url TEXT, path TEXT, downloadId INTEGER NOT NULL, status INTEGER, PRIMARY KEY(id))",
                "CREATE TABLE play_states (videoId INTEGER NOT NULL, timeCode INTEGER NOT NULL, duration INTEGER NOT NULL, completed INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(videoId))",
                "CREATE TABLE local_resume_info (id INTEGER NOT NULL, seasonId INTEGER, videoId INTEGER, updatedAt INTEGER NOT NULL, PRIMARY KEY(id))",
                "CREATE TABLE video_events (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, videoId INTEGER NOT NULL, event TEXT)",
                "INSERT INTO offline_videos (id, title, duration, status, currentBytes, totalBytes, downloadId, downloadOrder, expirationDate) VALUES (5, 'Pilot', 60, 8, 0, 0, -1, 1, 0)"
            ).forEach(db::execSQL)
            // Sets SQLite's user_version. Room reads it as the schema version and runs its
            // migrations from 9 upward when the database is built.
            db.version = 9
        }

        // Built with the wrapped context, so it opens the version9_ file prepared above.
        val database = OfflineContentDatabase.build(context)
        val video = database.offlineVideos().all().blockingGet().single()
        assertEquals("Pilot", video.videoTitle)
        // The version 9 table has no column for this. The assertion relies on the migration
        // filling it with false for existing rows.
        assertFalse(video.downloadedByKidsProfile)
        // This table does not exist at version 9. After migration it is present and empty, so
        // latest() returns null. runBlocking is needed because latest() is a suspend call.
        assertNull(runBlocking { database.thumbnailBadgesConfig().latest() })
        // The file now reports version 11, which shows that every migration step ran.
        assertEquals(11, database.openHelper.readableDatabase.version)
        // Closing releases the file, so later tests and the app's threads do not find it held
        // open.
        database.close()
    }
}
