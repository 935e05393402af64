/*
 * Fetches the site's config at most once per process and copies any flags it returns into
 * preferences. Every caller of await shares one Deferred. Callers after the first either wait on
 * that same fetch or return at once when it has finished.
 */
package tv.vhx.util

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import retrofit2.http.GET
import retrofit2.http.Path
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient

/** The site's feature flags, fetched once a run; [await] returns when the fetch is over (failed or not). */
object SiteConfigFetchedState {

    interface SiteConfigService {
        @GET("sites/{site}/config")
        suspend fun siteConfig(@Path("site") siteId: String): SiteConfig
    }

    data class SiteConfig(@SerializedName("new_cookie_banner_enabled") val newCookieBannerEnabled: Boolean?,
                          @SerializedName("user_profiles_enabled") val userProfilesEnabled: Boolean? = null)

    /**
     * Set inside the lock, so concurrent first callers start only one fetch.
     */
    private var fetch: Deferred<Unit>? = null

    suspend fun await() = synchronized(this) {
        fetch ?: VHXApplication.scope.async {
            // A failed request is swallowed and leaves preferences unchanged. The fetch still
            // ends, so waiting callers return.
            runCatching { RestClient.create(SiteConfigService::class.java).siteConfig(Branded.siteId.toString()) }.onSuccess { config ->
                config.newCookieBannerEnabled?.let { VHXApplication.preferences.newCookieBannerEnabled = it }
                // A null flag leaves the stored value as it was. A returned one sets both the
                // active and the enabled profile flags.
                config.userProfilesEnabled?.let { VHXApplication.preferences.run { userProfilesActive = it; userProfilesEnabled = it } }
            }
            Unit
        }.also { fetch = it }
    }.await()
}
