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

    // Sign in, sign up and subscriptions
    val id: Long get() = productId
    val name: String get() = appName
    val appNameShort: String get() = appName
    val appPackage: String get() = VHXApplication.context.packageName
    val appId: String get() = appPackage
    val clientId: String get() = res.getString(R.string.branded_client_id)
    val clientSecret: String get() = res.getString(R.string.branded_client_secret)
    val subscriptionIds: Set<String> get() = setOf(monthlySubscriptionId, yearlySubscriptionId)
    val amazonParentSubscriptionId: String get() = res.getString(R.string.branded_amazon_parent_subscription_id)
    var svodMonthlyFreeTrialLength: Int = 0
    var svodYearlyFreeTrialLength: Int = 0
    /** Ad-supported brands: accounts are free, nothing is bought. */
    fun isAvod(): Boolean = res.getBoolean(R.bool.branded_is_avod)
    val hasPassword: Boolean get() = VHXApplication.preferences.hasPassword && res.getBoolean(R.bool.branded_has_password)
    val signInOnly: Boolean get() = VHXApplication.preferences.signInOnly || res.getBoolean(R.bool.branded_sign_in_only)
    val disableSignUp: Boolean get() = signInOnly
    private val siteUrl: String get() = res.getString(R.string.branded_site_url)
    val externalSignUpUrl: String get() = "$siteUrl/join"
    val termsOfServiceUrl: String get() = "$siteUrl/tos"
    val helpUrl: String get() = "$siteUrl/help"
    val activateUrl: String get() = "$siteUrl/activate"
    fun forgotPasswordUrlForEmail(email: String?): String = "$siteUrl/forgot_password?email=" + android.net.Uri.encode(email.orEmpty())
    @get:ColorInt
    val tvIasGateTextColor: Int get() = res.getColor(R.color.branded_tv_ias_gate_text_color, null)
    val hasLoopVideosToggle: Boolean get() = res.getBoolean(R.bool.branded_has_loop_videos_toggle)
}
