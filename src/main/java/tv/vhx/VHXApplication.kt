package tv.vhx

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.google.gson.Gson
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.firebase.NotificationFilterManager
import tv.vhx.api.client.local.OfflineContentDatabase
import tv.vhx.api.client.local.VHXDatabase
import tv.vhx.inapp.PurchaseData
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.consent.ConsentController
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.UserSubscriptionInfo

/**
 * The application: keeps the app-wide context and the user's preferences.
 */
open class VHXApplication : Application() {

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        /** The app's databases, built (not opened) with the app, on its context. */
        lateinit var database: VHXDatabase
            private set

        lateinit var offlineContentDatabase: OfflineContentDatabase
            private set

        lateinit var preferences: VHXPreferences
            private set

        /** The address the app takes when no other server was chosen. */
        const val DEFAULT_BASE_URL = "https://api.vhx.tv"

        /** Amazon's app store, the installer of the Fire TV and Fire tablet builds. */
        private const val AMAZON_INSTALLER = "com.amazon.venezia"

        val res: Resources get() = context.resources

        val uiHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

        /** Work that lives as long as the app, on the main thread. */
        val scope: CoroutineScope by lazy { MainScope() }

        val wasInstalledFromAmazon: Boolean by lazy {
            val installer = runCatching {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(context.packageName)
            }.getOrNull()
            installer == AMAZON_INSTALLER
        }

        fun getString(@StringRes resId: Int, vararg formatArgs: Any?): String = context.getString(resId, *formatArgs)

        @ColorInt
        fun getColor(@ColorRes resId: Int): Int = ContextCompat.getColor(context, resId)

        /** Shown on the main thread: the download manager calls it from its own. */
        fun showToast(@StringRes resId: Int) { uiHandler.post { ToastHelper.showToast(context, resId) } }

        fun showToast(message: String) = ToastHelper.showToast(context, message)

        /** True while the app talks to one of the QA servers instead of the live API. */
        fun isUsingQaServer(): Boolean =
            Uri.parse(preferences.baseUrl).host.orEmpty().contains("qa", ignoreCase = true)

        /** Opens the user's mail app on a message to the brand's support (the help centre is not in this build). */
        fun openZendeskActivityOrEmail(context: Context) {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
                .putExtra(Intent.EXTRA_EMAIL, arrayOf(context.getString(R.string.branded_support_email)))
                .putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name))
            if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                showToast(R.string.general_no_email_app_error)
            }
        }

        /** Starts the app again from its launcher (on a TV the TV launcher's), dropping the current screens. */
        fun restart(activity: Activity) {
            val launch = activity.packageManager.getLeanbackLaunchIntentForPackage(activity.packageName)?.takeIf { Device.isTv() }
                ?: activity.packageManager.getLaunchIntentForPackage(activity.packageName)
                ?: Intent(activity, activity::class.java)
            activity.startActivity(Intent.makeRestartActivityTask(launch.component))
            activity.finishAffinity()
        }

        /** Forgets the signed-in user: tokens, ids, viewer profile, stored subscription and cached data. */
        fun signOut() {
            with(preferences) {
                privateOAuthToken = null
                sessionOAuthToken = null
                userId = null
                userEmail = null
                userName = null
                userSubscriptionInfo = null
                activeViewerProfileId = "0"
                cachedViewerProfilesJson = null
            }
            ConsentController.onSignOut()
            VimeoOTTApiClient.clearLocalStorage(deleteOfflineContent = false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        preferences = VHXPreferences(applicationContext)
        database = VHXDatabase.build(applicationContext)
        offlineContentDatabase = OfflineContentDatabase.build(applicationContext)
        AnalyticsClient.setup()
        NotificationFilterManager.recordAppOpen()
        DLManager.onCreate()
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) = DLManager.onResume()
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
            override fun onActivityStarted(activity: Activity) = Unit
            override fun onActivityPaused(activity: Activity) = Unit
            override fun onActivityStopped(activity: Activity) = Unit
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
            override fun onActivityDestroyed(activity: Activity) = Unit
        })
    }

    override fun onTerminate() {
        DLManager.onTerminate()
        super.onTerminate()
    }
}

/**
 * The app's settings and the signed-in user's state, kept in shared preferences.
 */
class VHXPreferences(val context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    var useLightTheme: Boolean
        get() = sharedPreferences.getBoolean("use_light_theme", false)
        set(value) = sharedPreferences.edit().putBoolean("use_light_theme", value).apply()

    // region Settings and flags (kept as plain values)

    private fun boolean(key: String, default: Boolean = false) = BooleanSetting(key, default)
    private fun string(key: String) = StringSetting(key)

    private inner class BooleanSetting(val key: String, val default: Boolean) {
        operator fun getValue(thisRef: Any?, property: Any?): Boolean = sharedPreferences.getBoolean(key, default)
        operator fun setValue(thisRef: Any?, property: Any?, value: Boolean) = sharedPreferences.edit { putBoolean(key, value) }
    }

    private inner class StringSetting(val key: String) {
        operator fun getValue(thisRef: Any?, property: Any?): String? = sharedPreferences.getString(key, null)
        operator fun setValue(thisRef: Any?, property: Any?, value: String?) = sharedPreferences.edit {
            if (value == null) remove(key) else putString(key, value)
        }
    }

    /** The API server; tests point it at the stand-in server on this machine. */
    var baseUrl: String
        get() = sharedPreferences.getString("base_url", null) ?: VHXApplication.DEFAULT_BASE_URL
        set(value) = sharedPreferences.edit { putString("base_url", value) }

    /** Where the QA endpoint switch (by sign-in e-mail) goes instead of the host it names; unset in the app, tests point it here. */
    var switchEndpointUrl: String? by string("switch_endpoint_url")

    /** The signed-in account's OAuth token. */
    var privateOAuthToken: OAuthToken?
        get() = token("private_oauth_token")
        set(value) = setToken("private_oauth_token", value)

    /** The token of the viewer profile in use, sent instead of the account's when set. */
    var sessionOAuthToken: OAuthToken?
        get() = token("session_oauth_token")
        set(value) = setToken("session_oauth_token", value)

    private fun token(key: String) = sharedPreferences.getString(key, null)?.let { Gson().fromJson(it, OAuthToken::class.java) }

    private fun setToken(key: String, value: OAuthToken?) {
        sharedPreferences.edit { putString(key, value?.let { Gson().toJson(it) }) }
        AccessApiClient.refresh()
    }

    var userId: String? by string("user_id")
    var userEmail: String? by string("user_email")
    var userName: String? by string("user_name")
    var pendingUserId: String? by string("pending_user_id")
    var subscriptionEmail: String? by string("subscription_email")
    var statusUrl: String? by string("status_url")
    /** The subscription flow's current step, as JSON. */
    var subscriptionStep: String? by string("subscription_step")
    var cachedViewerProfilesJson: String? by string("cached_viewer_profiles")
    var userSubscriptionInfo: UserSubscriptionInfo?
        get() = sharedPreferences.getString("user_subscription_info", null)?.let { Gson().fromJson(it, UserSubscriptionInfo::class.java) }
        set(value) = sharedPreferences.edit { putString("user_subscription_info", value?.let { Gson().toJson(it) }) }

    /** A store purchase not yet registered with the API, kept to retry after a restart. */
    var pendingSubscriptionPurchaseData: PurchaseData?
        get() = sharedPreferences.getString("pending_subscription_purchase_data", null)?.let {
            runCatching { Gson().fromJson(it, PurchaseData::class.java) }.getOrNull()
        }
        set(value) = sharedPreferences.edit {
            if (value == null) remove("pending_subscription_purchase_data") else putString("pending_subscription_purchase_data", value.toJsonFormat())
        }

    // Subscription flow
    var pendingSubscriptionUser: tv.vhx.api.models.subscription.SubscriptionUser? by json("pending_subscription_user")
    /** The customer last looked up by email, with their subscriptions. */
    var customer: tv.vhx.api.models.Customer? by json("subscription_customer")
    /** The signed-in (or signing-in) user as the API describes them. */
    var userDetails: tv.vhx.api.models.Customer? by json("user_details")

    private inline fun <reified T> json(key: String) = JsonSetting(key, T::class.java)

    private inner class JsonSetting<T>(val key: String, val type: Class<T>) {
        operator fun getValue(thisRef: Any?, property: Any?): T? =
            sharedPreferences.getString(key, null)?.let { runCatching { Gson().fromJson(it, type) }.getOrNull() }
        operator fun setValue(thisRef: Any?, property: Any?, value: T?) = sharedPreferences.edit {
            if (value == null) remove(key) else putString(key, Gson().toJson(value))
        }
    }

    val isLoggedIn: Boolean get() = !userId.isNullOrEmpty()

    /** The user id for calls that need one; "none" while signed out. */
    val userIdOrNone: String get() = userId?.takeIf { it.isNotEmpty() } ?: "none"

    var isBrowsingEnabled: Boolean by boolean("browsing_enabled")
    var chosenTheme: Int
        get() = sharedPreferences.getInt("chosen_theme", 0)
        set(value) = sharedPreferences.edit { putInt("chosen_theme", value) }

    /** The viewer profile in use; "0" is the account's main profile. */
    var activeViewerProfileId: String
        get() = sharedPreferences.getString("active_viewer_profile_id", null) ?: "0"
        set(value) = sharedPreferences.edit { putString("active_viewer_profile_id", value) }
    var activeProfileKidsMode: Boolean by boolean("active_profile_kids_mode")
    var userProfilesActive: Boolean by boolean("user_profiles_active")
    var userProfilesEnabled: Boolean by boolean("user_profiles_enabled")
    var childProfilesEnabled: Boolean by boolean("child_profiles_enabled")

    // playback
    var autoplay: Boolean by boolean("autoplay", true)
    var continuousPlayback: Boolean by boolean("continuous_playback", true)
    var loopVideos: Boolean by boolean("loop_videos")
    var backgroundAudio: Boolean by boolean("background_audio")
    var adsEnabled: Boolean by boolean("ads_enabled", true)
    var videoRatingsEnabled: Boolean by boolean("video_ratings_enabled", true)
    var isToShowPurchasesTab: Boolean by boolean("show_purchases_tab")
    var syncOverWifiOnly: Boolean by boolean("sync_over_wifi_only", true)

    fun isToSyncOverWifiOnly(): Boolean = syncOverWifiOnly

    fun getDownloadQuality(): DownloadQuality =
        DownloadQuality.entries.firstOrNull { it.name == sharedPreferences.getString("download_quality", null) } ?: DownloadQuality.MEDIUM

    /** The smallest bitrate a download of each quality may have. */
    enum class DownloadQuality(val minBitrate: Int) { LOW(0), MEDIUM(1_500_000), HIGH(4_000_000) }

    fun isSubscribedToVideoReminder(videoId: Long): Boolean = sharedPreferences.getBoolean("video_reminder_$videoId", false)

    fun setSubscribedToVideoReminder(videoId: Long, subscribed: Boolean) =
        sharedPreferences.edit { if (subscribed) putBoolean("video_reminder_$videoId", true) else remove("video_reminder_$videoId") }

    fun setSelectedSeason(parentId: Long, seasonId: Long) = sharedPreferences.edit { putLong("selected_season_$parentId", seasonId) }

    // consent and analytics
    var newCookieBannerEnabled: Boolean by boolean("new_cookie_banner_enabled")
    var consentDebugMode: Boolean by boolean("consent_debug_mode")
    var enableAnalytics: Boolean by boolean("enable_analytics", true)

    /** A random id made once per install, for what must not use the device's own id. */
    val randomDeviceId: String
        get() = sharedPreferences.getString("random_device_id", null)
            ?: UUID.randomUUID().toString().also { id -> sharedPreferences.edit { putString("random_device_id", id) } }

    @get:SuppressLint("HardwareIds")
    val deviceId: String?
        get() = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    // QA settings (TV QA settings screen)
    var isQaSettingsEnabled: Boolean by boolean("qa_settings_enabled")
    var hasPassword: Boolean by boolean("has_password", true)
    var signInOnly: Boolean by boolean("sign_in_only")
    var invalidateToken: Boolean by boolean("invalid_token_test")
    var signUpEvenWithSubscription: Boolean by boolean("sign_up_even_with_subscription")
    var hideSubscriptionWelcomeGate: Boolean by boolean("hide_subscription_welcome_gate")
    /** A purchase result to fake instead of buying (see R.array.fail_subscription_values); empty: buy for real. */
    var failSubscription: String
        get() = sharedPreferences.getString("subscription_failure_reason", null).orEmpty()
        set(value) = sharedPreferences.edit { putString("subscription_failure_reason", value) }

    // endregion

    /** Ids of the users whose comments the user has blocked. */
    var blockedCommentUserIds: Set<String>
        get() = sharedPreferences.getStringSet("blocked_comment_user_ids", null).orEmpty()
        set(value) = sharedPreferences.edit { putStringSet("blocked_comment_user_ids", value) }
}
