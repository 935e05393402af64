/*
 * Defines the string keys that name each tracked SDK or service in consent data, gathers them into
 * one list, and holds the ad request parameters that ask for non-personalized ads.
 */
package tv.vhx.api.consent

object ConsentKey {

    const val APPS_FLYER = "appsflyer"
    const val BRANCH = "branch_analytics"
    const val FACEBOOK = "facebook_ads"
    const val NPAW = "npaw"
    const val OTT_PLATFORM_EVENTS = "vimeo_platform_events"
    const val OTT_VIDEO_EVENTS = "vimeo_video_events"
    const val SEGMENT = "segment"
    const val GOOGLE_CRASHLYTICS = "google_crashlytics"
    const val GOOGLE_FIREBASE_ANALYTICS = "google_firebase_analytics"
    const val GOOGLE_IMA = "google_ima"
    const val SENTRY = "sentry"
    const val MUX = "mux"

    /**
     * Holds all twelve keys above, once each, in its own order rather than declaration order, so
     * code that checks every key can iterate here.
     */
    val all = listOf(
        APPS_FLYER,
        BRANCH,
        FACEBOOK,
        GOOGLE_FIREBASE_ANALYTICS,
        OTT_PLATFORM_EVENTS,
        OTT_VIDEO_EVENTS,
        NPAW,
        SEGMENT,
        GOOGLE_CRASHLYTICS,
        GOOGLE_IMA,
        SENTRY,
        MUX
    )

    /**
     * Ad request parameters that ask for non-personalized ads.
     */
    val noAdPersonalizationParams = mutableMapOf(
        "npa" to "1",
        "ppt" to "1",
        "rdp" to "1"
    )
}
