// Stand-in API server: the site's config flags and cookie / tracking consent (banner, users' and devices' choices,
// the SDKs each choice allows).
package tv.vhx.stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

class Consent(private val server: ApiServer) {

    /** Test controls: the site shows the new cookie banner; its provider ("native" or "ketch"); viewers' region. */
    @Volatile var bannerEnabled = false
    @Volatile var profilesEnabled = false
    @Volatile var provider = "native"
    @Volatile var region = "EU"

    /** Each purpose and the SDKs it covers; "essential" can't be turned off. */
    private val purposes = linkedMapOf(
        "essential" to listOf("vimeo_video_events", "sentry"),
        "analytics" to listOf("vimeo_platform_events", "segment", "npaw", "mux", "google_firebase_analytics", "google_crashlytics"),
        "advertising" to listOf("appsflyer", "branch_analytics", "facebook_ads", "google_ima"),
    )
    private val names = mapOf("essential" to "Essential", "analytics" to "Analytics", "advertising" to "Advertising")
    private val descriptions = mapOf(
        "essential" to "Needed to play videos and report errors.",
        "analytics" to "Measures how the service is used.",
        "advertising" to "Personalises ads and measures campaigns.",
    )

    /** Stored choices by "user:<id>" or "device:<id>": consent type and purpose -> allowed. */
    val choices = ConcurrentHashMap<String, Pair<String, Map<String, Boolean>>>()

    private val consentType get() = if (region == "US") "us" else "gdpr"

    private fun purposeJson(kind: String) = server.catalogue.json(
        "kind" to kind, "enabled" to (kind == "essential"), "editable" to (kind != "essential"),
        "names" to mapOf("en" to names[kind]), "descriptions" to mapOf("en" to descriptions[kind]),
    )

    private fun sdks(prefs: Map<String, Boolean>): Map<String, Boolean> =
        purposes.flatMap { (kind, sdks) -> sdks.map { it to (kind == "essential" || prefs[kind] == true) } }.toMap()

    private fun prefs(body: JsonObject): Map<String, Boolean> =
        body.getAsJsonObject("preferences")?.entrySet()?.associate { it.key to it.value.asBoolean } ?: emptyMap()

    private fun owner(req: Request, deviceId: String?): String =
        server.accounts.customerFor(req.token)?.let { "user:${it.id}" }
            ?: deviceId?.let { "device:$it" } ?: throw HttpError(422, "device_id is required")

    private fun site(req: Request) { if (req.param("site") != server.catalogue.siteId.toString()) throw HttpError(404, "Site not found") }

    fun routes() = with(server) {
        get("/sites/{site}/config") { site(it); mapOf("new_cookie_banner_enabled" to bannerEnabled, "user_profiles_enabled" to profilesEnabled) }
        get("/sites/{site}/consent/banner") { req ->
            site(req)
            val user = accounts.customerFor(req.token)
            catalogue.json(
                "provider" to provider,
                "show_banner_again" to (user != null && !choices.containsKey("user:${user.id}")),
                "native" to catalogue.json("consent_type" to consentType, "purposes" to purposes.keys.map(::purposeJson)),
                "ketch" to catalogue.json("organization_code" to "streamco", "property_code" to "android", "environment_code" to "production"),
            )
        }
        get("/sites/{site}/consent/sdks") { req ->
            site(req)
            mapOf("sdks" to sdks(choices[owner(req, req.query("device_id"))]?.second.orEmpty()))
        }
        post("/sites/{site}/consent/sdks/anonymous") { req -> site(req); mapOf("sdks" to sdks(prefs(req.body))) }
        post("/sites/{site}/consent/cookies") { req ->
            site(req)
            val prefs = prefs(req.body)
            choices[owner(req, req.str("device_id"))] = (req.str("consent_type") ?: consentType) to prefs
            mapOf("sdks" to sdks(prefs))
        }
    }
}
