package tv.vhx.search

/**
 * Profile-aware recent-search persistence backed by [RecentSearchStorage].
 *
 * Recent searches are kept in the "Search" file. When user profiles are enabled,
 * each profile uses its own file so switching profiles never mixes history.
 */
class RecentSearchImpl(
    private val storage: RecentSearchStorage,
    private val userProfilesEnabled: () -> Boolean,
    private val activeProfileId: () -> String?,
    private val currentTimeMillis: () -> Long = { System.currentTimeMillis() }
) {

    // Profiles off uses "Search"; profiles on with a null profile id uses
    // "Search_profile_default", which is kept apart from "Search".
    private fun currentFile(): String {
        if (!userProfilesEnabled()) return "Search"
        val profileId = activeProfileId()
        return "Search_profile_${profileId ?: "default"}"
    }

    /**
     * Adds [text] if it doesn't already exist in the active profile's store.
     * If the store already has 15 entries, removes the oldest before inserting.
     * Entries are keyed by a timestamp so ordering can be recovered by sorting keys.
     *
     * @return `true` if the entry was persisted, `false` if it was a duplicate or blank.
     */
    fun addRecentSearch(text: String): Boolean {
        if (text.isBlank()) return false

        val file = currentFile()

        val current = storage.read(file)
        if (current.values.contains(text)) return false

        if (current.size >= 15) {
            // Keys are millisecond timestamps, so the numerically smallest is the oldest. Every
            // key must parse as a Long.
            current.keys.minByOrNull { it.toLong() }?.let { oldestKey ->
                storage.remove(file, oldestKey)
            }
        }

        val key = currentTimeMillis().toString()
        storage.put(file, key, text)
        return true
    }

    // Newest first. Keys compare as numbers, so "1000" comes before "999", which a string sort
    // would reverse.
    fun getRecentSearches(): MutableList<String> {
        return storage
            .read(currentFile())
            .toSortedMap(compareByDescending { it.toLong() })
            .values
            .toMutableList()
    }

    fun clearRecentSearch(text: String) {
        val file = currentFile()
        // Removes only the first entry whose value matches. Does nothing when the text is absent.
        val key = storage.read(file).entries.find { it.value == text }?.key ?: return
        storage.remove(file, key)
    }

    /** Clears the history of a specific profile. */
    fun clearProfileHistory(profileId: String) {
        // Does nothing while profiles are off, so the shared "Search" file is never cleared here.
        if (!userProfilesEnabled()) return
        storage.clearAll("Search_profile_$profileId")
    }
}
