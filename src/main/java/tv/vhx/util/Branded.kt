package tv.vhx.util

import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The brand's settings, read from the brand's resources (res/values/branded.xml).
 */
object Branded {

    private val res get() = VHXApplication.context.resources

    @get:ColorInt
    val lightTabBarColor: Int? get() = res.getColor(R.color.branded_light_tab_bar_color, null)

    @get:ColorInt
    val darkTabBarColor: Int? get() = res.getColor(R.color.branded_dark_tab_bar_color, null)

    /** Where the extra tab goes in the tab bar; negative: no extra tab. */
    val extraTabPosition: Int? get() = res.getInteger(R.integer.branded_extra_tab_position).takeIf { it >= 0 }

    val disableMenuLabels: Boolean get() = res.getBoolean(R.bool.branded_disable_menu_labels)

    // Site, product and build (error reporting tags, purchase events)
    val siteId: Long get() = res.getInteger(R.integer.branded_site_id).toLong()
    val productId: Long get() = res.getInteger(R.integer.branded_product_id).toLong()
    val appName: String get() = res.getString(R.string.app_name)
    val ottVersion: String
        get() = VHXApplication.context.run { packageManager.getPackageInfo(packageName, 0).versionName }.orEmpty()
    val monthlySubscriptionId: String get() = res.getString(R.string.branded_monthly_subscription_id)
    val yearlySubscriptionId: String get() = res.getString(R.string.branded_yearly_subscription_id)

    // Consent
    val privacyPolicyUrl: String get() = res.getString(R.string.branded_privacy_policy_url)
    val cookiePolicyUrl: String get() = res.getString(R.string.branded_cookie_policy_url)
    /** Whether the brand runs analytics and tracking SDKs at all (and so asks for consent). */
    val enableAnalyticsTools: Boolean get() = res.getBoolean(R.bool.branded_enable_analytics_tools)

    fun isTestSite(): Boolean = res.getBoolean(R.bool.branded_is_test_site)

    /** The colour (resource) of the focused element on TV screens and of highlighted borders. */
    @get:ColorRes
    val focusColor: Int get() = R.color.branded_focus_color

    /** The colour of the main call-to-action buttons (watch, subscribe). */
    @get:ColorInt
    val iasButtonColor: Int get() = res.getColor(R.color.ias_button_color, null)

    /** The colour of watch progress (continue-watching bars, the video page's progress line). */
    @get:ColorInt
    val continueWatchingColor: Int get() = res.getColor(R.color.continue_watching_color, null)

    /** Sign up happens on the brand's site, not in the app. */
    val disableSignUp: Boolean get() = res.getBoolean(R.bool.branded_disable_sign_up)
}
