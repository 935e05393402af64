/*
 * Persists the profile list as JSON text, and the active profile ID, through injectable getter and
 * setter lambdas that default to the application's preferences. Saving serializes a CachedProfiles
 * wrapper. Loading parses it back and turns absent, malformed or profile-less data into null.
 */
package tv.vhx.profile

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import tv.vhx.VHXApplication

/**
 * Preferences-backed [ProfileCache].
 * Storage delegates can be swapped through the constructor.
 */
class PreferencesProfileCache(
    private val getJson: () -> String? = { VHXApplication.preferences.cachedViewerProfilesJson },
    private val setJson: (String?) -> Unit = { VHXApplication.preferences.cachedViewerProfilesJson = it },
    private val getActiveId: () -> String = { VHXApplication.preferences.activeViewerProfileId },
    private val setActiveId: (String?) -> Unit = { VHXApplication.preferences.activeViewerProfileId = it ?: "0" },
) : ProfileCache {

    private val gson = Gson()

    override fun save(profiles: List<ViewerProfile>, maxUserCreatedProfiles: Int?) {
        setJson(gson.toJson(CachedProfiles(profiles, maxUserCreatedProfiles)))
    }

    override fun load(): CachedProfiles? {
        val raw = getJson() ?: return null
        return try {
            // Gson can leave a non-null Kotlin property null when its key is missing, so this
            // check rejects such objects.
            gson.fromJson(raw, CachedProfiles::class.java)?.takeIf { it.profiles != null }
        } catch (_: JsonSyntaxException) {
            null
        }
    }

    override fun saveActiveProfileId(id: String?) = setActiveId(id)

    override fun loadActiveProfileId(): String = getActiveId()
}
