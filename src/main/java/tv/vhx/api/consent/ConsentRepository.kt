/*
 * Declares the site's consent endpoints for Retrofit and wraps them in ConsentRepository, whose
 * methods run each call inside runCatching, so a network or parsing exception comes back as a
 * failed Result instead of being thrown. The banner call yields a provider with optional native or
 * Ketch settings, and the three SDK calls each yield a map of SDK flags. The anonymous and cookie
 * calls share CookiesRequest and differ in endpoint and in whether a consent type is sent. The
 * sealed classes model loading, ready and error states for these results.
 */
package tv.vhx.api.consent

import com.google.gson.annotations.SerializedName
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.RestClient
import tv.vhx.api.models.consent.ConsentPurpose
import tv.vhx.api.models.consent.KetchConfig

/** The consent endpoints: the site's banner, the SDKs a user or a device may run, and a user's choices. */
interface ConsentApiService {

    @GET("sites/{site}/consent/banner")
    suspend fun bannerConfig(@Path("site") siteId: String): BannerConfigResponse

    /**
     * The device id travels as a query parameter: siteId "12" and deviceId "abc" request
     * sites/12/consent/sdks?device_id=abc.
     */
    @GET("sites/{site}/consent/sdks")
    suspend fun sdkStatus(@Path("site") siteId: String, @Query("device_id") deviceId: String): SdkStatusResponse

    /**
     * Posts the device and its preferences instead of querying by device id; the repository leaves
     * the consent type null on this path.
     */
    @POST("sites/{site}/consent/sdks/anonymous")
    suspend fun anonymousSdkStatus(@Path("site") siteId: String, @Body body: CookiesRequest): SdkStatusResponse

    @POST("sites/{site}/consent/cookies")
    suspend fun updateCookies(@Path("site") siteId: String, @Body body: CookiesRequest): SdkStatusResponse
}

data class BannerConfigResponse(
    @SerializedName("provider") val provider: String,
    @SerializedName("show_banner_again") val showBannerAgain: Boolean? = null,
    @SerializedName("native") val native: NativeBannerConfig? = null,
    @SerializedName("ketch") val ketch: KetchConfig? = null,
)

/** The native banner: "gdpr" (accept, reject, customise) or "us" (do not sell), and its purposes. */
data class NativeBannerConfig(
    @SerializedName("consent_type") val consentType: String,
    @SerializedName("purposes") val purposes: List<ConsentPurpose> = emptyList(),
) {
    /**
     * Exact, case-sensitive match, so "gdpr", "US" or any other value gives false.
     */
    val isUs: Boolean get() = consentType == "us"
}

data class SdkStatusResponse(@SerializedName("sdks") val sdks: Map<String, Boolean>)

/**
 * Gson omits null fields by default, so the anonymous request's body carries no consent_type key.
 */
data class CookiesRequest(
    @SerializedName("consent_type") val consentType: String?,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("preferences") val preferences: Map<String, Boolean>,
)

sealed class SdkStatusState {
    object Loading : SdkStatusState()
    data class Ready(val sdks: Map<String, Boolean>) : SdkStatusState()
    object Error : SdkStatusState()
}

sealed class BannerConfigState {
    data class Native(val nativeConfig: NativeBannerConfig, val showBannerAgain: Boolean?, val provider: String) : BannerConfigState()
    data class Ketch(val config: KetchConfig) : BannerConfigState()
    object Error : BannerConfigState()
}

sealed class BannerEvent {
    data class ShowNativeBanner(val config: NativeBannerConfig) : BannerEvent()
    data class InitKetch(val config: KetchConfig) : BannerEvent()
}

class ConsentRepository {

    /**
     * A getter, not a stored field, so each access calls RestClient.create again.
     */
    private val service: ConsentApiService get() = RestClient.create(ConsentApiService::class.java)

    suspend fun getBannerConfig(siteId: String): Result<BannerConfigResponse> = runCatching { service.bannerConfig(siteId) }

    suspend fun getSdkStatus(siteId: String, deviceId: String): Result<SdkStatusResponse> =
        runCatching { service.sdkStatus(siteId, deviceId) }

    suspend fun getAnonymousSdkStatus(siteId: String, deviceId: String, preferences: Map<String, Boolean>): Result<SdkStatusResponse> =
        runCatching { service.anonymousSdkStatus(siteId, CookiesRequest(null, deviceId, preferences)) }

    /**
     * Unlike the anonymous call, this sends a consent type, e.g. "gdpr" or "us".
     */
    suspend fun updateUserCookies(siteId: String, consentType: String, deviceId: String, preferences: Map<String, Boolean>): Result<SdkStatusResponse> =
        runCatching { service.updateCookies(siteId, CookiesRequest(consentType, deviceId, preferences)) }
}
