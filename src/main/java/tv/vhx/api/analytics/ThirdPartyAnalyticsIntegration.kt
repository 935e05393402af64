/*
 * Turns generic platform analytics events into typed events and hands each one to an overridable
 * parse hook that produces an integration-specific payload of type T. trackEvent maps an event
 * name to one or more typed events. track(BasicAnalyticsEvent) sends each to its hook and forwards
 * any non-null result to the list-based track. Purchase-flow events are built from lastTappedInApp
 * and lastTappedProductTitle. The builder throws when the price, the currency or the payment term
 * can't be worked out, and those exceptions pass out of trackEvent.
 */
package tv.vhx.api.analytics

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.api.analytics.models.AnalyticsPlatformEvent
import tv.vhx.api.analytics.models.BasicAnalyticsEvent
import tv.vhx.api.analytics.models.LoginAnalyticsEvent
import tv.vhx.api.analytics.models.PaymentTerm
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent
import tv.vhx.api.analytics.models.PurchaseFlowAnalyticsEvent.Type
import tv.vhx.api.analytics.models.RegisteredAnalyticsEvent
import tv.vhx.api.analytics.models.ScreenAnalyticsEvent
import tv.vhx.api.analytics.models.SearchAnalyticsEvent
import tv.vhx.api.analytics.models.StartFreeTrialEvent
import tv.vhx.extension.orZero
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * When sendPurchaseEventOnSubscriptions is false, a CONVERSION emits only SUBSCRIBE (plus the
 * optional trial event) and no extra PURCHASE event.
 */
abstract class ThirdPartyAnalyticsIntegration<T>(
    val sendPurchaseEventOnSubscriptions: Boolean = true
) : AnalyticsIntegration<T>() {

    companion object {
        const val CUSTOM_PARAM_PLATFORM = "platform"
    }

    /**
     * The checks run in order and the first match wins, so the Fire checks take precedence over
     * the generic TV check; any other device reports "android".
     */
    protected val platform by lazy {
        when {
            Device.isFireTv() -> "fire tv"
            Device.isFireTablet() -> "fire tablet"
            Device.isTv() -> "android tv"
            else -> "android"
        }
    }

    /**
     * Events that aren't AnalyticsPlatformEvent, and names not listed here, are dropped silently;
     * a SCREEN or SEARCH event with a null screenName or searchQuery throws NullPointerException
     * through the !! operator.
     */
    override fun trackEvent(event: AnalyticsEvent) {
        if (event is AnalyticsPlatformEvent) {
            when (event.name) {
                PlatformEventType.SCREEN.value -> track(ScreenAnalyticsEvent(event.screenName!!))
                PlatformEventType.SEARCH.value -> track(SearchAnalyticsEvent(event.searchQuery!!))
                PlatformEventType.ACCOUNT_CREATED.value -> track(RegisteredAnalyticsEvent)
                PlatformEventType.AUTHENTICATION.value -> track(LoginAnalyticsEvent)
                PlatformEventType.SUBSCRIBE_TAPPED.value -> track(buildPurchaseFlowEvent(Type.ADD_TO_CART))
                PlatformEventType.PURCHASE_STARTED.value -> track(buildPurchaseFlowEvent(Type.BEGIN_CHECKOUT))
                PlatformEventType.PURCHASE_COMPLETED.value -> track(buildPurchaseFlowEvent(Type.PURCHASE))
                // A single conversion fans out into up to three events, in this order: SUBSCRIBE,
                // optionally PURCHASE, then the free-trial event; if building SUBSCRIBE throws,
                // the later ones are never sent.
                PlatformEventType.CONVERSION.value -> {
                    track(buildPurchaseFlowEvent(Type.SUBSCRIBE))
                    if (sendPurchaseEventOnSubscriptions) {
                        track(buildPurchaseFlowEvent(Type.PURCHASE))
                    }
                    // The trial event fires only when the tapped product's trial period is above
                    // zero, so a product with a 7-day trial adds it and one with 0 does not.
                    if (lastTappedInApp?.trialPeriod.orZero() > 0) {
                        track(StartFreeTrialEvent)
                    }
                }
            }
        }
    }

    /**
     * Returns null when the hook returns null (nothing is sent); otherwise it wraps the payload in
     * a one-element list. Because the when is used as an expression with no else branch, adding a
     * new BasicAnalyticsEvent subtype forces a new branch here.
     */
    protected fun track(event: BasicAnalyticsEvent): Unit? {

        return when(event) {
            is ScreenAnalyticsEvent -> parseScreenEvent(event)
            is SearchAnalyticsEvent -> parseSearchEvent(event)
            is RegisteredAnalyticsEvent -> parseRegisteredEvent(event)
            is LoginAnalyticsEvent -> parseLoginEvent(event)
            is PurchaseFlowAnalyticsEvent -> parsePurchaseFlowEvent(event)
            is StartFreeTrialEvent -> parseStartFreeTrialEvent(event)
        }?.let {
            track(listOf(it))
        }

    }

    /**
     * assemble the min fields required for purchase flow events
     * @param purchaseFlowEventType type of purchase flow event
     */
    protected fun buildPurchaseFlowEvent(
            purchaseFlowEventType: PurchaseFlowAnalyticsEvent.Type
    ): PurchaseFlowAnalyticsEvent {
        val product = lastTappedInApp

        // Both a currency code and a price above zero are needed; a null product, a null currency
        // or a price of 0 falls through to the exception below.
        if(product?.currencyCode != null
                && product.priceValueOrZero > 0){
            product.run {
                // Buy and Rent both count as a one-off purchase. Otherwise the product id must
                // equal the branded yearly or monthly subscription id, and any other id throws
                // IllegalStateException.
                val paymentTerm = when {
                    purchaseContext == PurchaseContext.Buy -> { PaymentTerm.purchase }
                    purchaseContext == PurchaseContext.Rent -> { PaymentTerm.purchase }
                    id == Branded.yearlySubscriptionId -> { PaymentTerm.yearly }
                    id == Branded.monthlySubscriptionId -> { PaymentTerm.monthly }
                    else -> {  throw IllegalStateException("Couldn't deduce the payment term") }
                }

                return PurchaseFlowAnalyticsEvent(
                    type = purchaseFlowEventType,
                    price = priceValueOrZero,
                    currencyCode = currencyCode,
                    sku = id,
                    contentName = lastTappedProductTitle,
                    paymentTerm = paymentTerm
                )
            }
        }

        // On the QA server the missing price is also shown as a toast before the same message is
        // thrown.
        if (VHXApplication.isUsingQaServer()) {
            VHXApplication.showToast(
                    "Missing price: ${product?.priceValue} ${product?.currencyCode}")
        }

        throw Exception(
                "Missing price: ${product?.priceValue} ${product?.currencyCode}")
    }

    /**
     * Every hook returns null by default, which track treats as "don't send"; a subclass overrides
     * only the events its service supports.
     */
    open fun parseScreenEvent(event: ScreenAnalyticsEvent): T? {
        return null
    }

    open fun parseSearchEvent(event: SearchAnalyticsEvent): T? {
        return null
    }

    open fun parsePurchaseFlowEvent(event: PurchaseFlowAnalyticsEvent): T? {
        return null
    }

    open fun parseRegisteredEvent(event: RegisteredAnalyticsEvent): T? {
        return null
    }

    open fun parseLoginEvent(event: LoginAnalyticsEvent): T? {
        return null
    }

    open fun parseStartFreeTrialEvent(event: StartFreeTrialEvent): T? {
        return null
    }

}
