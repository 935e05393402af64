/*
 * Reports crashes, API failures and debug traces to Sentry. setup chooses a DSN by device type and
 * an environment from the base URL, then sets site and app tags on the scope. Each final API
 * result goes through logFinalApiResult, which records a breadcrumb, counts repeated cancellations
 * per path and captures a sampled share of failures. A user-toggled debug mode also keeps
 * breadcrumbs in a local list and sends them as one report when logging stops or the session ends.
 * Setting isEnabled starts or closes the SDK, and onReset switches to the anonymous user and
 * clears the cancel counts.
 */
package tv.vhx.api.analytics

import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryAndroid
import io.sentry.protocol.User
import java.net.UnknownHostException
import java.util.Collections
import java.util.Date
import okhttp3.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog
import tv.vhx.interactors.logs.ApiLoggingInteractor
import tv.vhx.util.Branded
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.Device

class SentryIntegration {

    /**
     * Built once per instance from the stored random device id; used when no user id is known and
     * after onReset.
     */
    private val anonymousUserId: String by lazy {
        "anonymous-" + VHXApplication.preferences.randomDeviceId
    }

    /**
     * The environment comes from baseUrl. The production API URL gives "production". Any other URL
     * gives "qa" plus its first run of digits, so a URL containing 12 gives "qa12", and one with
     * no digits gives plain "qa".
     */
    fun setup(baseUrl: String = VHXApplication.preferences.baseUrl) {
        SentryAndroid.init(VHXApplication.context) { options ->
            options.dsn = when {
                // The device checks run in order and the first match wins, so both Fire checks are
                // tried before the generic TV check.
                Device.isFireTv() -> VHXApplication.getString(R.string.ott_fire_tv_dsn)
                Device.isFireTablet() -> VHXApplication.getString(R.string.ott_fire_tablet_dsn)
                Device.isTv() -> VHXApplication.getString(R.string.ott_android_tv_dsn)
                else -> VHXApplication.getString(R.string.ott_android_dsn)
            }

            options.environment = when {
                // A QA server or test site is marked "debug" before the URL is looked at, even
                // when baseUrl is the production URL.
                VHXApplication.isUsingQaServer() || Branded.isTestSite() -> "debug"
                baseUrl == "https://api.vhx.tv" -> "production"
                else -> "qa" + (Regex(pattern = "[0-9]+").find(input = baseUrl)?.value ?: "")
            }

            options.release = Branded.ottVersion
            options.isAnrEnabled = true
            options.isEnableAutoSessionTracking = true
        }
        // The user is attached only while analytics is enabled; otherwise events carry no user id
        // from setup.
        if (AnalyticsClient.analyticsEnabled.value) {
            Sentry.setUser(User().apply { id = VHXApplication.preferences.userId ?: anonymousUserId })
        }
        // Tags are set once per setup call and apply to every later event from this scope.
        Sentry.setTag("svod_id", Branded.productId.toString())
        Sentry.setTag("site_id", Branded.siteId.toString())
        Sentry.setTag("site_title", Branded.appName)
        Sentry.setTag("app_version", Branded.ottVersion)
    }

    /**
     * Clears the per-path cancel counts, so the repeated-cancel warning can fire again for each
     * path.
     */
    fun onReset() {
        Sentry.setUser(User().apply { id = anonymousUserId })
        cancelCounts.clear()
    }

    /**
     * errorClass is the status code when a response exists. Otherwise it is the exception's class
     * and message, or null when neither is given.
     */
    fun logFinalApiResult(encodedPath: String, response: Response?, exception: Exception?) {
        // A cancellation is recognised only by an exception message that is exactly "Canceled".
        val canceled = exception?.message == "Canceled"
        val statusCode = response?.code
        val errorClass = statusCode?.toString() ?: exception?.let { "${it.javaClass} ${it.message}" }

        addBreadcrumb(
            message = "$encodedPath $errorClass",
            category = "http",
            type = "http",
            debugModeOnly = true
        )

        // Cancellations are checked first, so they are never sampled or captured as errors.
        when {
            canceled -> {
                // The read and the increment share the map's lock, so concurrent cancels on one
                // path cannot lose a count.
                val count = synchronized(cancelCounts) {
                    val c = (cancelCounts[encodedPath] ?: 0) + 1
                    cancelCounts[encodedPath] = c
                    c
                }
                // The warning fires only when the count reaches exactly 3. The fourth and later
                // cancels on that path send nothing until onReset.
                if (count == 3) {
                    Sentry.captureMessage("[Repeated cancel] $encodedPath × $count", SentryLevel.WARNING)
                }
            }
            // In debug mode every result passes this check; otherwise Math.random() lets through
            // about 5%. A response is captured only if isHttpError accepts it. With neither
            // response nor exception, a NoResultException is captured in their place.
            debugMode || Math.random() < 0.05 -> if (statusCode != null) {
                if (ApiLoggingInteractor.isHttpError(encodedPath, statusCode)) {
                    logErrorResponse(encodedPath, statusCode)
                }
            } else {
                logUnexpectedConnectionError(exception ?: NoResultException(encodedPath))
            }
        }
    }

    class NoResultException(encodedPath: String) : IllegalStateException("No response or exception for $encodedPath")

    /**
     * In debug mode every breadcrumb is kept locally and also sent to Sentry. Outside it, only
     * those with debugModeOnly false are sent. Every caller in this class passes true, so outside
     * debug mode no breadcrumbs are recorded.
     */
    private fun addBreadcrumb(message: String, category: String? = null, type: String? = null, debugModeOnly: Boolean = false) {
        val breadcrumb = Breadcrumb(Date()).apply {
            this.message = message
            category?.let { this.category = it }
            type?.let { this.type = it }
        }

        when {
            debugMode -> {
                debugBreadcrumbs.add(breadcrumb)
                Sentry.addBreadcrumb(breadcrumb)
            }
            !debugModeOnly -> Sentry.addBreadcrumb(breadcrumb)
        }
    }

    /**
     * For example, 404 on "/videos" becomes "[API Failure] /videos 404 HTTP_NOT_FOUND" at DEBUG
     * level.
     */
    private fun logErrorResponse(encodedPath: String, statusCode: Int) {
        val status = getHttpStatusName(statusCode)
        Sentry.captureMessage("[API Failure] $encodedPath $statusCode $status", SentryLevel.DEBUG)
    }

    private fun logUnexpectedConnectionError(exception: Exception) {
        // A failed host lookup while the device has no network access is expected and is dropped.
        val expected = exception is UnknownHostException && !ConnectivityHelper.hasNetworkAccess
        if (expected) {
            return
        }
        Sentry.captureException(exception)
    }

    /**
     * Does nothing outside debug mode or when no breadcrumbs were collected.
     */
    private fun sendDebugReport(message: String) {
        if (!debugMode) {
            return
        }
        val breadcrumbsSnapshot: List<Breadcrumb>
        // The list is copied and cleared under its lock, so breadcrumbs added during the send go
        // into the next report.
        synchronized(debugBreadcrumbs) {
            if (debugBreadcrumbs.isEmpty()) {
                return
            }
            breadcrumbsSnapshot = debugBreadcrumbs.toList()
            debugBreadcrumbs.clear()
        }
        // The temporary scope swaps in only the collected breadcrumbs, so the report carries
        // exactly that trail.
        Sentry.withScope { scope ->
            scope.clearBreadcrumbs()
            breadcrumbsSnapshot.forEach { scope.addBreadcrumb(it) }
            Sentry.captureMessage(message, SentryLevel.DEBUG)
        }
    }

    /**
     * Only onLoggingButtonClicked and onSessionEnded change this.
     */
    var debugMode = false
        private set(value) {
            field = value
        }

    /**
     * Acts only when the value changes. Turning it on re-runs setup with the current stored base
     * URL, and turning it off closes the SDK.
     */
    var isEnabled: Boolean = false
        set(value) {
            if (field != value) {
                if (value) {
                    setup(baseUrl = VHXApplication.preferences.baseUrl)
                } else {
                    Sentry.close()
                }
                field = value
            }
        }

    /**
     * A null throwable is replaced by an UnknownError. It is always logged locally but sent only
     * in debug mode or about 5% of the time.
     */
    fun logException(throwable: Throwable?) {
        val ex = throwable ?: UnknownError("No Throwable was provided")
        debugLog("[Caught Exception]", ex.toString())
        if (debugMode || Math.random() < 0.05) {
            Sentry.captureException(ex)
        }
    }

    /**
     * A null exception still adds a breadcrumb reading "null null". Only the first cause is
     * recorded.
     */
    fun addBreadcrumb(exception: Exception?) {
        addBreadcrumb(message = "${exception?.javaClass} ${exception?.message}", debugModeOnly = true)
        exception?.cause?.let {
            addBreadcrumb(message = "Caused by: ${it.javaClass} ${it.message}", debugModeOnly = true)
        }
    }

    /**
     * Same sampling as logException, but sent as a WARNING message rather than as an exception.
     */
    fun logUndeliveredException(throwable: Throwable) {
        debugLog("[Undelivered]", throwable.toString())
        if (debugMode || Math.random() < 0.05) {
            Sentry.captureMessage("[Undelivered] $throwable", SentryLevel.WARNING)
        }
    }

    /**
     * Ignored while analytics is disabled.
     */
    fun identify(userId: String) {
        if (AnalyticsClient.analyticsEnabled.value) {
            Sentry.setUser(User().apply { id = userId })
        }
    }

    /**
     * Always captured, with no sampling, at the SDK's default message level.
     */
    fun logDuplicatedPurchase(userId: String, productId: Long, isSubscription: Boolean) {
        Sentry.captureMessage("[Duplicate ${if (isSubscription) "Subscription" else "TVOD Purchase"}] User ID: $userId Product ID: $productId")
    }

    fun addLifecycleBreadcrumb(message: String) {
        addBreadcrumb(message = message, category = "ui.lifecycle", debugModeOnly = true)
    }

    /**
     * Collection and video screens record the item id; every other screen records its
     * segmentValue.
     */
    fun addScreenBreadcrumb(screen: Screen, itemId: Long?) {
        val message = when (screen) {
            Screen.COLLECTION_DETAIL -> "onCollection $itemId"
            Screen.VIDEO -> "onVideo $itemId"
            else -> "onView ${screen.segmentValue}"
        }
        addBreadcrumb(message = message, category = "navigation", type = "navigation", debugModeOnly = true)
    }

    /**
     * Sends the pending debug report and leaves debug mode, as stopping logging by hand does.
     */
    fun onSessionEnded() {
        if (debugMode) {
            sendDebugReport("Debug session report")
            debugMode = false
        }
    }

    fun getLoggingButtonLabel(): String = if (debugMode) {
        VHXApplication.getString(R.string.settings_option_stop_logging_text)
    } else {
        VHXApplication.getString(R.string.settings_option_start_logging_text)
    }

    /**
     * Starting clears any breadcrumbs left from before, so the report covers only this logging
     * session.
     */
    fun onLoggingButtonClicked() {
        if (debugMode) {
            sendDebugReport("Debug mode report")
            debugMode = false
        } else {
            debugBreadcrumbs.clear()
            debugMode = true
        }
    }

    // Counts "Canceled" results per encodedPath; access is synchronized since
    // results may be reported from several threads.
    private val cancelCounts: MutableMap<String, Int> = Collections.synchronizedMap(mutableMapOf())
    /**
     * Filled only while debugMode is true, and emptied by sendDebugReport or when logging starts.
     */
    private val debugBreadcrumbs = Collections.synchronizedList(mutableListOf<Breadcrumb>())

    /**
     * Codes without a name come back as the bare number, so 499 gives "499".
     */
    private fun getHttpStatusName(httpStatusName: Int): String {
        return when (httpStatusName) {
            200 -> "HTTP_OK"
            201 -> "HTTP_CREATED"
            202 -> "HTTP_ACCEPTED"
            203 -> "HTTP_NOT_AUTHORITATIVE"
            204 -> "HTTP_NO_CONTENT"
            205 -> "HTTP_RESET"
            206 -> "HTTP_PARTIAL"
            300 -> "HTTP_MULTIPLE_CHOICE"
            301 -> "HTTP_MOVED_PERM"
            302 -> "HTTP_MOVED_TEMP"
            303 -> "HTTP_SEE_OTHER"
            304 -> "HTTP_NOT_MODIFIED"
            305 -> "HTTP_USE_PROXY"
            400 -> "HTTP_BAD_REQUEST"
            401 -> "HTTP_UNAUTHORIZED"
            402 -> "HTTP_PAYMENT_REQUIRED"
            403 -> "HTTP_FORBIDDEN"
            404 -> "HTTP_NOT_FOUND"
            405 -> "HTTP_BAD_METHOD"
            406 -> "HTTP_NOT_ACCEPTABLE"
            407 -> "HTTP_PROXY_AUTH"
            408 -> "HTTP_CLIENT_TIMEOUT"
            409 -> "HTTP_CONFLICT"
            410 -> "HTTP_GONE"
            411 -> "HTTP_LENGTH_REQUIRED"
            412 -> "HTTP_PRECONDITION_FAILED"
            413 -> "HTTP_ENTITY_TOO_LARGE"
            414 -> "HTTP_REQ_TOO_LONG"
            415 -> "HTTP_UNSUPPORTED_TYPE"
            416 -> "HTTP_REQUESTED_RANGE_NOT_SATISFIABLE"
            417 -> "HTTP_EXPECTATION_FAILED"
            418 -> "HTTP_I_AM_A_TEAPOT"
            421 -> "HTTP_MISDIRECTED_REQUEST"
            422 -> "HTTP_UNPROCESSABLE_ENTITY"
            423 -> "HTTP_LOCKED"
            424 -> "HTTP_FAILED_DEPENDENCY"
            425 -> "HTTP_RESERVED_FOR_WEBDAV_ADVANCED_COLLECTIONS_EXPIRED_PROPOSAL"
            426 -> "HTTP_UPGRADE_REQUIRED"
            428 -> "HTTP_PRECONDITION_REQUIRED"
            429 -> "HTTP_TOO_MANY_REQUESTS"
            431 -> "HTTP_REQUEST_HEADER_FIELDS_TOO_LARGE"
            451 -> "HTTP_UNAVAILABLE_FOR_LEGAL_REASONS"
            500 -> "HTTP_INTERNAL_ERROR"
            501 -> "HTTP_NOT_IMPLEMENTED"
            502 -> "HTTP_BAD_GATEWAY"
            503 -> "HTTP_UNAVAILABLE"
            504 -> "HTTP_GATEWAY_TIMEOUT"
            505 -> "HTTP_VERSION"
            506 -> "HTTP_VARIANT_ALSO_NEGOTIATES_EXPERIMENTAL"
            507 -> "HTTP_INSUFFICIENT_STORAGE"
            508 -> "HTTP_LOOP_DETECTED"
            510 -> "HTTP_NOT_EXTENDED"
            511 -> "HTTP_NETWORK_AUTHENTICATION_REQUIRED"
            else -> httpStatusName.toString()
        }
    }

}
