/*
 * Adds the same two columns, defaulting to 0, for the offline database, without checking whether
 * they already exist.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_10_to_11 : Migration(10, 11) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE offline_videos ADD COLUMN downloadedByKidsProfile INTEGER NOT NULL DEFAULT 0")
        database.execSQL("ALTER TABLE video_events ADD COLUMN profileId INTEGER NOT NULL DEFAULT 0")
    }
}
