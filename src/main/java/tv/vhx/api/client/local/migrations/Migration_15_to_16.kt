/*
 * Moves the schema from version 15 to 16 by adding a profileId column to video_events and a
 * downloadedByKidsProfile flag to offline_videos. Each column is added only when it is absent, so
 * a database that already has either column migrates without a duplicate-column error.
 */
package tv.vhx.api.client.local.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

object Migration_15_to_16 : Migration(15, 16) {
    override fun migrate(database: SupportSQLiteDatabase) {
        addColumnIfMissing(
            database = database,
            table = "video_events",
            column = "profileId",
            definition = "INTEGER NOT NULL DEFAULT 0"
        )
        addColumnIfMissing(
            database = database,
            table = "offline_videos",
            column = "downloadedByKidsProfile",
            definition = "INTEGER NOT NULL DEFAULT 0"
        )
    }

    private fun addColumnIfMissing(
        database: SupportSQLiteDatabase,
        table: String,
        column: String,
        definition: String
    ) {
        if (!hasColumn(database, table, column)) {
            // SQLite requires a non-null default when adding a NOT NULL column, so existing rows
            // receive 0.
            database.execSQL("ALTER TABLE `$table` ADD COLUMN `$column` $definition")
        }
    }

    private fun hasColumn(database: SupportSQLiteDatabase, table: String, column: String): Boolean {
        database.query("PRAGMA table_info(`$table`)").use { cursor ->
            val nameIndex = cursor.getColumnIndex("name")
            if (nameIndex < 0) {
                return false
            }

            while (cursor.moveToNext()) {
                if (cursor.getString(nameIndex) == column) {
                    return true
                }
            }
        }

        return false
    }
}
