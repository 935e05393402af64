/*
 * Implements the recent-search storage contract on Android SharedPreferences, treating each file
 * name as its own preferences file; every write opens an editor, applies one change and commits it
 * synchronously before returning.
 */
package tv.vhx.search

import android.content.Context

import tv.vhx.VHXApplication

/**
 * Real implementation of [RecentSearchStorage] that delegates to [android.content.SharedPreferences].
 */
object SharedPrefsStorage : RecentSearchStorage {

    /**
     * The preferences file is looked up again on every call, so this object keeps no handle
     * between operations.
     */
    private fun prefs(file: String) =
        VHXApplication.context.getSharedPreferences(file, Context.MODE_PRIVATE)

    override fun read(file: String): Map<String, String> {
        // Only string values are recent-search entries
        return prefs(file).all.mapNotNull { (key, value) ->
            if (value is String) key to value else null
        }.toMap()
    }

    override fun put(file: String, key: String, value: String) {
        val editor = prefs(file).edit()
        editor.putString(key, value)
        editor.commit()
    }

    override fun remove(file: String, key: String) {
        val editor = prefs(file).edit()
        editor.remove(key)
        editor.commit()
    }

    override fun clearAll(file: String) {
        val editor = prefs(file).edit()
        editor.clear()
        editor.commit()
    }
}
