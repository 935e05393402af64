/*
 * Creates thumbnail_badges_config for version 10 of the offline database, with an
 * auto-incrementing id and nullable text settings for badge position, font, and colours.
 */
package tv.vhx.api.client.local.migrations.offline

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object OfflineContentDbMigration_9_to_10 : Migration(9, 10) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS turns this into a no-op when the table is already present.
        database.execSQL(
            """
            CREATE TABLE IF NOT EXISTS `thumbnail_badges_config` (
                `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                `position` TEXT,
                `fontFamily` TEXT,
                `fontWeight` TEXT,
                `defaultBackgroundColor` TEXT,
                `defaultLabelColor` TEXT,
                `alternativeBackgroundColor` TEXT,
                `alternativeLabelColor` TEXT)
        """,
        )
    }
}
