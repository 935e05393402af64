package tv.vhx.api.analytics

import android.os.Parcelable
import com.valrebex.player.ott.models.Item
import io.reactivex.plugins.RxJavaPlugins
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.consent.ConsentKey
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.inapp.Subscription

/**
 * The app's analytics and error reporting: hands events and screens to its integrations, and
 * breadcrumbs and exceptions to Sentry. Events are sent only while [analyticsEnabled].
 */
object AnalyticsClient {

    /** The sign-in, sign-up and purchase events, each reported as the platform event of its name. */
    enum class Event {
        ACCOUNT_CREATED,
        AUTHENTICATION,
        COMMUNICATIONS_CONFIRMATION_OPT_OUT,
        COMMUNICATIONS_CONFIRMATION_VIEW,
        CONVERSION,
        PURCHASE_STARTED,
        REGISTRATION_COMPLETED,
        SIGN_IN,
        SIGN_IN_STARTED,
        SIGN_UP,
        SIGN_UP_STARTED,
        SUBSCRIBE_TAPPED,
        WELCOME_BROWSE;

        val type: PlatformEventType get() = PlatformEventType.valueOf(name)
    }

    /** The phone screens, each reported as a [Screen]. */
    enum class View(val screen: Screen) {
        ACCOUNT_CREATION(Screen.ACCOUNT_CREATION),
        BROWSE(Screen.BROWSE),
        CHECKOUT(Screen.CHECKOUT),
        COLLECTION(Screen.COLLECTION_DETAIL),
        LOGIN_SUCCESSFUL(Screen.LOGIN_SUCCESSFUL),
        RETRY_REGISTRATION(Screen.RETRY_REGISTRATION),
        ROADBLOCK(Screen.ROADBLOCK),
        VIDEO(Screen.VIDEO),
    }

    internal val sentryIntegration = SentryIntegration()
    private val integrations = CopyOnWriteArrayList<AnalyticsIntegration<*>>(listOf(PlatformEventsIntegration()))

    private val enabled = MutableStateFlow(true)
    val analyticsEnabled: StateFlow<Boolean> = enabled.asStateFlow()

    /** Called once when the app starts. */
    fun setup() {
        updateAnalyticsEnabled(VHXApplication.preferences.activeProfileKidsMode)
        sentryIntegration.isEnabled = hasConsent(ConsentKey.SENTRY)
        RxJavaPlugins.setErrorHandler { sentryIntegration.logUndeliveredException(it) }
    }

    /**
     * The consent stored for an SDK: everything is allowed while the consent banner is off;
     * otherwise the status ConsentController last cached, and nothing before it cached any.
     */
    private fun hasConsent(key: String): Boolean =
        !VHXApplication.preferences.newCookieBannerEnabled ||
            VHXApplication.context.getSharedPreferences("cookie_policy", 0).getBoolean("cached_sdk_status.$key", false)

    private fun updateAnalyticsEnabled(kidsMode: Boolean) {
        enabled.value = VHXApplication.preferences.enableAnalytics && !kidsMode && hasConsent(ConsentKey.OTT_PLATFORM_EVENTS)
    }

    /** Kids profiles are not tracked: events stop and Sentry forgets the user while one is active. */
    fun notifyActiveProfileKidsModeChanged(kidsMode: Boolean) {
        updateAnalyticsEnabled(kidsMode)
        val userId = VHXApplication.preferences.userId
        if (analyticsEnabled.value && userId != null) sentryIntegration.identify(userId) else sentryIntegration.onReset()
    }

    fun sendEvent(
        event: Event,
        screen: Screen? = null,
        videoId: Long? = null,
        subscriptionId: String? = null,
        productId: String? = null,
    ) = sendEvent(event.type, screen, videoId, subscriptionId = subscriptionId, productId = productId)

    fun sendEvent(event: PlatformEventType, videoVhxId: Long) = sendEvent(eventType = event, videoId = videoVhxId)

    fun sendEvent(
        eventType: PlatformEventType,
        screen: Screen? = null,
        videoId: Long? = null,
        videoChapterIndex: Int? = null,
        cardIndexInRow: Int? = null,
        rowIndex: Int? = null,
        parentName: String? = null,
        signUpSource: SignUpLabel? = null,
        label: String? = null,
        itemId: Long? = null,
        itemType: AnalyticsItemType? = null,
        itemTitle: String? = null,
        collectionTitle: String? = null,
        itemIndex: Int? = null,
        itemCount: Int? = null,
        absoluteRow: Int? = null,
        absoluteColumn: Int? = null,
        queryPermalink: String? = null,
        viewPosition: Int? = null,
        viewLength: Int? = null,
        gridColumns: Int? = null,
        gridRows: Int? = null,
        subscriptionId: String? = null,
        productId: String? = null,
        contextParent: Parcelable? = null,
    ) {
        val properties = listOf(
            "video_id" to videoId, "video_chapter_index" to videoChapterIndex, "card_index_in_row" to cardIndexInRow,
            "row_index" to rowIndex, "parent_name" to parentName, "sign_up_source" to signUpSource?.name, "label" to label,
            "item_id" to itemId, "item_type" to itemType?.name?.lowercase(), "item_title" to itemTitle,
            "collection_title" to collectionTitle, "item_index" to itemIndex, "item_count" to itemCount,
            "absolute_row" to absoluteRow, "absolute_column" to absoluteColumn, "view_position" to viewPosition,
            "view_length" to viewLength, "grid_columns" to gridColumns, "grid_rows" to gridRows,
            "subscription_id" to subscriptionId, "product_id" to productId, "context_parent" to contextParent?.toString(),
        ).mapNotNull { (key, value) -> value?.let { key to it } }.toMap()
        dispatch(AnalyticsPlatformEvent(eventType.value, screen?.segmentValue, queryPermalink, properties))
    }

    fun sendScreenEvent(screen: Screen, itemId: Long? = null, itemType: AnalyticsItemType? = null, contextParent: Parcelable? = null) {
        sentryIntegration.addScreenBreadcrumb(screen, itemId)
        sendEvent(PlatformEventType.SCREEN, screen, itemId = itemId, itemType = itemType, contextParent = contextParent)
    }

    fun onView(view: View) = sendScreenEvent(view.screen)

    fun sendViewEvent(view: View, item: Item? = null) {
        val itemType = when (item) {
            null -> null
            is Collection -> AnalyticsItemType.Collection
            is OTTProduct -> AnalyticsItemType.Product
            else -> AnalyticsItemType.Video
        }
        sendScreenEvent(view.screen, item?.id, itemType)
    }

    private fun dispatch(event: AnalyticsPlatformEvent) {
        if (!analyticsEnabled.value) return
        // One failing integration (a product without a price, say) must not stop the others.
        integrations.forEach { integration ->
            try {
                integration.trackEvent(event)
            } catch (e: Exception) {
                logException(e)
            }
        }
    }

    fun logException(throwable: Throwable?) = sentryIntegration.logException(throwable)

    fun addLifecycleBreadcrumb(message: String) = sentryIntegration.addLifecycleBreadcrumb(message)

    // The purchase-flow events that integrations derive describe the subscription last tapped.
    private fun setTappedSubscription(subscription: Subscription) = integrations.forEach {
        it.lastTappedInApp = subscription
        it.lastTappedProductTitle = subscription.title
        it.purchaseContext = null
    }

    fun sendFacebookCheckoutEvent(subscription: Subscription) = setTappedSubscription(subscription)

    fun sendFacebookPurchaseEvent(subscription: Subscription) = setTappedSubscription(subscription)

    fun sendFacebookRegistrationCompletedEvent() = sendEvent(PlatformEventType.REGISTRATION_COMPLETED)

    fun sendBranchPurchaseStartedEvent(subscription: Subscription) = setTappedSubscription(subscription)

    fun sendBranchPurchaseFinishedEvent(subscription: Subscription) {
        setTappedSubscription(subscription)
        sendEvent(PlatformEventType.PURCHASE_COMPLETED, subscriptionId = subscription.id)
    }
}
