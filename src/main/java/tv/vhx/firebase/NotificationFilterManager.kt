/*
 * Decides whether an incoming push message should be shown by checking the optional targeting
 * filters in its data against subscription state cached in private shared preferences and against
 * the local purchase and play-state databases. Callers fill that cache through the save, reset,
 * trial-end and app-open methods. shouldShowNotification reads it later, so filters that depend on
 * cached values only pass after those writes have happened. Every filter present in the message
 * must pass, while a missing or unparsable filter object lets the message through. Database
 * lookups use blockingGet and so block the calling thread.
 */
package tv.vhx.firebase

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.PurchaseInfo
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object NotificationFilterManager {

    private const val PREFS_NAME = "notification_filter_session"
    private const val KEY_BILLING_FREQUENCY = "sub_billing_frequency"
    private const val KEY_CHURNED_AT = "sub_churned_at"
    private const val KEY_IN_TRIAL = "sub_in_trial"
    private const val KEY_PENDING_CANCELLATION = "sub_pending_cancellation"
    private const val KEY_PRODUCT_TYPE = "sub_product_type"
    private const val KEY_BILLING_TRIAL_END_MS = "billing_trial_end_ms"
    private const val KEY_LAST_APP_OPEN = "last_app_open_date"

    /**
     * Each key is looked up in the message's filters object. Declaration order is evaluation
     * order, and evaluation stops at the first filter that fails.
     */
    private enum class FilterType(val key: String) {
        VIDEO_WATCHED("video_watched"),
        COLLECTION_VIDEOS_WATCHED("collection_videos_watched"),
        SUBSCRIPTION_PERIODICITY("subscription_periodicity"),
        TRIAL_USERS("trial_users"),
        SUBSCRIPTION_TENURE("subscription_tenure"),
        CAN_WATCH_VIDEO("can_watch_video"),
        PENDING_CANCELLATION("pending_cancellation"),
        CHURNED("churned"),
        NO_PRODUCT("no_product"),
        PRODUCT("product"),
        PRODUCT_TYPE("product_type"),
        INACTIVE_WATCHERS("inactive_watchers"),
        INACTIVE_LOGINS("inactive_logins"),
        PLATFORM("platform"),
        COUNTRY("country"),
    }

    /**
     * Preferences are fetched from the application context on each access. The apply() calls below
     * update the in-memory values at once and write to disk asynchronously.
     */
    private val prefs: SharedPreferences
        get() = VHXApplication.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // region Persistence API

    fun saveSubscriptionDetails(
        billingFrequency: String?,
        churnedAt: Date?,
        inTrial: Boolean,
        pendingCancellation: Boolean,
        productType: String?,
    ) {
        prefs.edit().apply {
            putString(KEY_BILLING_FREQUENCY, billingFrequency)
            // The churn date is stored as epoch millis. A null date removes the key, so
            // evaluateChurned falls back to purchase expirations instead of reading an earlier
            // date.
            if (churnedAt != null) putLong(KEY_CHURNED_AT, churnedAt.time) else remove(KEY_CHURNED_AT)
            putBoolean(KEY_IN_TRIAL, inTrial)
            putBoolean(KEY_PENDING_CANCELLATION, pendingCancellation)
            putString(KEY_PRODUCT_TYPE, productType)
            apply()
        }
    }

    /**
     * The flags are written as false rather than removed. The removed strings make the periodicity
     * and product-type filters fail. The trial end time is not cleared here.
     */
    fun resetSubscriptionDetails() {
        prefs.edit().apply {
            remove(KEY_BILLING_FREQUENCY)
            remove(KEY_CHURNED_AT)
            putBoolean(KEY_IN_TRIAL, false)
            putBoolean(KEY_PENDING_CANCELLATION, false)
            remove(KEY_PRODUCT_TYPE)
            apply()
        }
    }

    /**
     * evaluateTrialUsers treats a stored value of 0 or less as no trial date.
     */
    fun saveTrialEndMs(endMs: Long) {
        prefs.edit().putLong(KEY_BILLING_TRIAL_END_MS, endMs).apply()
    }

    /**
     * evaluateInactiveLogins reads this wall-clock stamp. Until it is first written, that filter
     * falls back to play-state activity.
     */
    fun recordAppOpen() {
        prefs.edit().putLong(KEY_LAST_APP_OPEN, System.currentTimeMillis()).apply()
    }

    // endregion

    // region Filter Evaluation

    fun shouldShowNotification(data: Map<String, String>): Boolean {
        // A message without a "filters" entry, or with malformed JSON, is always shown.
        val filtersJson = data["filters"] ?: return true
        val filters = try {
            JSONObject(filtersJson)
        } catch (_: Exception) {
            return true
        }
        // Filters combine with AND. Unknown keys are ignored, and a key whose value is not a JSON
        // object is skipped because optJSONObject returns null.
        for (filterType in FilterType.entries) {
            val filterData = filters.optJSONObject(filterType.key) ?: continue
            if (!evaluate(filterType, filterData)) return false
        }
        return true
    }

    private fun evaluate(filter: FilterType, data: JSONObject): Boolean = when (filter) {
        FilterType.VIDEO_WATCHED -> evaluateVideoWatched(data)
        FilterType.COLLECTION_VIDEOS_WATCHED -> evaluateCollectionVideosWatched(data)
        FilterType.SUBSCRIPTION_PERIODICITY -> evaluateSubscriptionPeriodicity(data)
        FilterType.TRIAL_USERS -> evaluateTrialUsers()
        FilterType.SUBSCRIPTION_TENURE -> evaluateSubscriptionTenure(data)
        FilterType.CAN_WATCH_VIDEO -> evaluateCanWatchVideo()
        FilterType.PENDING_CANCELLATION -> evaluatePendingCancellation()
        FilterType.CHURNED -> evaluateChurned(data)
        FilterType.NO_PRODUCT -> evaluateNoProduct()
        FilterType.PRODUCT -> evaluateProduct(data)
        FilterType.PRODUCT_TYPE -> evaluateProductType(data)
        FilterType.INACTIVE_WATCHERS -> evaluateInactiveWatchers(data)
        FilterType.INACTIVE_LOGINS -> evaluateInactiveLogins(data)
        FilterType.PLATFORM -> evaluatePlatform(data)
        FilterType.COUNTRY -> evaluateCountry(data)
    }

    // Video watched: passes when a local PlayState exists for the video.
    private fun evaluateVideoWatched(data: JSONObject): Boolean {
        // A missing or non-positive id disables the filter. Any exception from the lookup counts
        // as not watched.
        val videoId = data.optLong("id", -1)
        if (videoId <= 0) return true
        return runCatching {
            VHXApplication.offlineContentDatabase.playStates().playStateSingle(videoId).blockingGet()
        }.isSuccess
    }

    // Collection videos watched: counts how many of the videos have a local PlayState.
    private fun evaluateCollectionVideosWatched(data: JSONObject): Boolean {
        val count = data.optInt("count", -1)
        if (count <= 0) return true
        val videoIdArray = data.optJSONArray("video_ids") ?: return true
        val videoIds = (0 until videoIdArray.length()).map { videoIdArray.getLong(it) }
        if (videoIds.isEmpty()) return true
        // Distinct video ids are counted, so several states for one video count once. For example,
        // with count 2, ids [5,6,7] and states for 5, 5 and 7, the set {5,7} has size 2 and the
        // filter passes. A failed lookup counts as 0 watched.
        val watchedCount = try {
            VHXApplication.offlineContentDatabase.playStates()
                .playStatesForVideos(videoIds).blockingGet()
                .map { it.videoId }.toSet().size
        } catch (_: Exception) { 0 }
        return watchedCount >= count
    }

    // Subscription billing frequency
    private fun evaluateSubscriptionPeriodicity(data: JSONObject): Boolean {
        val periodicity = data.optString("periodicity", "")
        if (periodicity.isEmpty()) return true
        // A logged-out user or a missing cached frequency fails the filter. Otherwise the
        // comparison is exact and case-sensitive.
        if (!VHXApplication.preferences.isLoggedIn) return false
        val cached = prefs.getString(KEY_BILLING_FREQUENCY, null) ?: return false
        return cached == periodicity
    }

    // Trial users
    private fun evaluateTrialUsers(): Boolean {
        if (!VHXApplication.preferences.isLoggedIn) return false
        val inTrial = prefs.getBoolean(KEY_IN_TRIAL, false)
        val trialEnd = prefs.getLong(KEY_BILLING_TRIAL_END_MS, 0L)
        // Either the cached flag or a future trial end qualifies. For example, a trial end of
        // now+1000 ms passes even when the flag is false.
        val inTrialByDate = trialEnd > 0 && System.currentTimeMillis() < trialEnd
        return inTrial || inTrialByDate
    }

    // Subscription tenure
    // Uses the earliest purchase date among active subscription purchases.
    private fun evaluateSubscriptionTenure(data: JSONObject): Boolean {
        // A value of 0 passes any logged-in user who has at least one unexpired subscription with
        // a purchase date.
        val months = data.optInt("months", -1)
        if (months < 0) return true
        if (!VHXApplication.preferences.isLoggedIn) return false
        val purchaseList = try {
            VHXApplication.database.purchases().list().blockingGet()
        } catch (_: Exception) { return false }
        val earliestActivePurchaseDate = purchaseList
            .filter { it.purchaseType == PurchaseInfo.PurchaseType.SUBSCRIPTION && !it.isExpired }
            .mapNotNull { it.purchasedAt }
            .minOrNull() ?: return false
        // monthsBetween counts calendar-month boundaries, not elapsed time, so Jan 31 to Feb 1
        // already counts as 1 month.
        val monthsDiff = monthsBetween(earliestActivePurchaseDate, Date())
        return monthsDiff >= months
    }

    // Can watch video: always passes on the device.
    private fun evaluateCanWatchVideo(): Boolean = true

    // Pending cancellation
    private fun evaluatePendingCancellation(): Boolean {
        if (!VHXApplication.preferences.isLoggedIn) return false
        return prefs.getBoolean(KEY_PENDING_CANCELLATION, false)
    }

    // Churned
    // Uses the cached churn date, else the latest expiration among expired subscription purchases.
    private fun evaluateChurned(data: JSONObject): Boolean {
        // This filter has no login check. A negative value disables it, and any unexpired
        // subscription fails it.
        val months = data.optInt("months", -1)
        if (months < 0) return true
        val purchaseList = try {
            VHXApplication.database.purchases().list().blockingGet()
        } catch (_: Exception) { return false }
        val hasActiveSubscription = purchaseList.any {
            it.purchaseType == PurchaseInfo.PurchaseType.SUBSCRIPTION && !it.isExpired
        }
        if (hasActiveSubscription) return false
        // Non-positive stored values are treated as absent, and then the latest expiresAt among
        // expired subscriptions is used.
        val cachedChurnedAt = prefs.getLong(KEY_CHURNED_AT, -1L).takeIf { it > 0 }?.let { Date(it) }
        val lastExpirationDate = cachedChurnedAt
            ?: purchaseList
                .filter { it.purchaseType == PurchaseInfo.PurchaseType.SUBSCRIPTION && it.isExpired }
                .mapNotNull { it.expiresAt }
                .maxOrNull() ?: return false
        // The filter passes when churn happened within the window. For example, with months 3,
        // expiry in October and today in January of the next year: 1*12 + (0-9) = 3, which is ≤ 3,
        // so it passes.
        val monthsDiff = monthsBetween(lastExpirationDate, Date())
        return monthsDiff <= months
    }

    // No product
    private fun evaluateNoProduct(): Boolean = try {
        // This passes only when no purchases of any type exist. A failed query fails the filter.
        VHXApplication.database.purchases().list().blockingGet().isEmpty()
    } catch (_: Exception) { false }

    // Specific product
    private fun evaluateProduct(data: JSONObject): Boolean {
        val productId = data.optLong("id", -1)
        if (productId <= 0) return true
        return try {
            // Any stored purchase with this id matches, whatever its type or expiry.
            VHXApplication.database.purchases().list().blockingGet().any { it.productId == productId }
        } catch (_: Exception) { false }
    }

    // Product type
    private fun evaluateProductType(data: JSONObject): Boolean {
        val typesArray = data.optJSONArray("types") ?: return true
        // Types are lowercased, so matching is case-insensitive. When "tvod" is listed, the filter
        // passes as soon as isToShowPurchasesTab is true. A false or null value falls through to
        // the cached type.
        val types = (0 until typesArray.length()).map { typesArray.getString(it).lowercase() }
        if (types.isEmpty()) return true
        // TVOD matches when the Purchases tab is shown
        if (types.contains("tvod") && VHXApplication.preferences.isToShowPurchasesTab == true) return true
        val cachedType = prefs.getString(KEY_PRODUCT_TYPE, null) ?: return false
        return types.contains(cachedType.lowercase())
    }

    // Inactive watchers
    private fun evaluateInactiveWatchers(data: JSONObject): Boolean {
        val days = data.optInt("days", -1)
        if (days <= 0) return true
        // The cutoff is converted to seconds for anyRecentPlayState. For days=7 it is now minus
        // 604,800,000 ms, divided by 1000. The filter passes when no play state is newer than the
        // cutoff, and a failed query also counts as inactive.
        val cutoffSeconds = TimeUnit.MILLISECONDS.toSeconds(
            System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong()),
        )
        return try {
            VHXApplication.offlineContentDatabase.playStates()
                .anyRecentPlayState(cutoffSeconds).blockingGet().isEmpty()
        } catch (_: Exception) { true }
    }

    // Inactive logins
    private fun evaluateInactiveLogins(data: JSONObject): Boolean {
        val days = data.optInt("days", -1)
        if (days <= 0) return true
        val cutoffMs = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days.toLong())
        val lastOpenMs = prefs.getLong(KEY_LAST_APP_OPEN, -1L)
        // A recorded app open older than the cutoff means inactive. For example, with days=30, an
        // open 40 days ago passes and one 10 days ago fails.
        if (lastOpenMs > 0) return lastOpenMs < cutoffMs
        // Fallback: inactive when no play state activity occurred since the cutoff
        val cutoffSeconds = TimeUnit.MILLISECONDS.toSeconds(cutoffMs)
        return try {
            VHXApplication.offlineContentDatabase.playStates()
                .anyRecentPlayState(cutoffSeconds).blockingGet().isEmpty()
        } catch (_: Exception) { true }
    }

    // Platform: matches only Android
    private fun evaluatePlatform(data: JSONObject): Boolean {
        val targetPlatform = data.optString("platform", "")
        if (targetPlatform.isEmpty()) return true
        // Matching is case-insensitive, so "Android" and "ANDROID" both pass.
        return targetPlatform.lowercase() == "android"
    }

    // Country
    private fun evaluateCountry(data: JSONObject): Boolean {
        val codesArray = data.optJSONArray("codes") ?: return true
        val codes = (0 until codesArray.length()).map { codesArray.getString(it).lowercase() }
        if (codes.isEmpty()) return true
        // The device's default Locale region is used, lowercased to match the lowercased codes.
        val deviceCountry = Locale.getDefault().country.lowercase()
        return codes.contains(deviceCountry)
    }

    /**
     * Day-of-month is ignored, and the result is negative when start is after end. For example,
     * Dec 2023 to Feb 2024 gives 1*12 + (1-11) = 2.
     */
    private fun monthsBetween(start: Date, end: Date): Int {
        val startCal = Calendar.getInstance().also { it.time = start }
        val endCal = Calendar.getInstance().also { it.time = end }
        return (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR)) * 12 +
            (endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH))
    }

    // endregion
}
