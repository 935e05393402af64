package tv.vhx.search

/**
 * Abstraction over the key-value store that backs recent search history.
 */
interface RecentSearchStorage {
    /** Return all entries in [file] as key → value pairs. */
    fun read(file: String): Map<String, String>
    /** Persist a single entry. */
    fun put(file: String, key: String, value: String)
    /** Remove a single entry by key. */
    fun remove(file: String, key: String)
    /** Remove every entry in [file]. */
    fun clearAll(file: String)
}
