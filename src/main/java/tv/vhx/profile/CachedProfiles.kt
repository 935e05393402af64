/*
 * Bundles cached viewer profiles with an optional cap on user-created profiles.
 */
package tv.vhx.profile

data class CachedProfiles(
    val profiles: List<ViewerProfile>,
    val maxUserCreatedProfiles: Int?
)
