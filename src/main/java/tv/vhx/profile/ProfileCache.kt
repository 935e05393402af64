package tv.vhx.profile

/**
 * saveActiveProfileId accepts null, but loadActiveProfileId must return a non-null String.
 */
interface ProfileCache {
    /** Persist the full profile list and the max creatable-profile count. */
    fun save(profiles: List<ViewerProfile>, maxUserCreatedProfiles: Int?)

    /** Returns the bundled cache, or null if no valid cached data is present. */
    fun load(): CachedProfiles?

    /** Persist the currently selected profile ID. */
    fun saveActiveProfileId(id: String?)

    /** Returns the last-selected profile ID. */
    fun loadActiveProfileId(): String
}
