/*
 * Defines settings entries that each pair a string-resource name and a key with lambdas that read
 * and write a field of VHXApplication.preferences. No value is cached: every getValue or setValue
 * call goes straight to the stored preference. The companion holds ready-made entries, and
 * BooleanPreference and StringPreference only fix the value type. A ListPreference groups
 * StringPreference options under a Category, and picking an option stores its value through that
 * option's setter.
 */
package tv.vhx.tv.home.settings

import androidx.annotation.StringRes
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * The key is carried alongside the name; getValue and setValue are the only link to stored state,
 * so a subclass changes behaviour only through the lambdas passed in.
 */
open class Preference<T>(
    @StringRes val nameRes: Int,
    val key: String,
    val getValue: () -> T,
    val setValue: (T) -> Unit,
) {

    /**
     * Only ListPreference carries a category. QA_SUBSCRIPTION_FAIL uses the same title string as
     * failSubscription's name.
     */
    enum class Category(@StringRes val titleRes: Int) {
        PLAYBACK(R.string.settings_option_playback_title_tv_text),
        QA_SUBSCRIPTION_FAIL(R.string.subscription_fail),
    }

    /**
     * These entries are shared, and they are created when the companion is first touched.
     */
    companion object {

        /**
         * Used as the key of invalidateToken.
         */
        private const val INVALID_TOKEN_TEST = "invalid_token_test"

        /**
         * Each boolean entry reads and writes the same-named property of
         * VHXApplication.preferences on every call, so a toggle shows the stored value at that
         * moment.
         */
        val continuousPlayback = BooleanPreference(
            R.string.settings_option_autoplay_next_video_text,
            "continuous_playback",
            { VHXApplication.preferences.continuousPlayback },
            { VHXApplication.preferences.continuousPlayback = it },
        )

        val loopVideos = BooleanPreference(
            R.string.settings_option_loop_video_text,
            "loop_videos",
            { VHXApplication.preferences.loopVideos },
            { VHXApplication.preferences.loopVideos = it },
        )

        val hasPassword = BooleanPreference(
            R.string.has_password,
            "has_password",
            { VHXApplication.preferences.hasPassword },
            { VHXApplication.preferences.hasPassword = it },
        )

        val enableAnalytics = BooleanPreference(
            R.string.made_for_kids,
            "enable_analytics",
            { VHXApplication.preferences.enableAnalytics },
            { VHXApplication.preferences.enableAnalytics = it },
        )

        val signInOnly = BooleanPreference(
            R.string.sign_in_only,
            "sign_in_only",
            { VHXApplication.preferences.signInOnly },
            { VHXApplication.preferences.signInOnly = it },
        )

        val invalidateToken = BooleanPreference(
            R.string.invalidate_tokens,
            INVALID_TOKEN_TEST,
            { VHXApplication.preferences.invalidateToken },
            { VHXApplication.preferences.invalidateToken = it },
        )

        val signUpEvenWithSubscription = BooleanPreference(
            R.string.sign_up_even_with_subscription,
            "sign_up_even_with_subscription",
            { VHXApplication.preferences.signUpEvenWithSubscription },
            { VHXApplication.preferences.signUpEvenWithSubscription = it },
        )

        val hideWelcomeGate = BooleanPreference(
            R.string.hide_welcome_gate,
            "hide_subscription_welcome_gate",
            { VHXApplication.preferences.hideSubscriptionWelcomeGate },
            { VHXApplication.preferences.hideSubscriptionWelcomeGate = it },
        )

        /**
         * The array is read once, when the companion is first initialised. The options index it
         * from 0 to 4, so it needs at least five entries. Otherwise an option's getValue throws
         * ArrayIndexOutOfBoundsException when it is called.
         */
        private val failSubscriptionValues = VHXApplication.res.getStringArray(R.array.fail_subscription_values)
        /**
         * The list's getValue returns the stored reason, while each option's getValue returns only
         * the fixed array entry it stands for. All five options share one key and one setter that
         * stores whatever it is given. So selecting the second option means calling
         * option.setValue(option.getValue()), which stores failSubscriptionValues[1].
         */
        val failSubscription: ListPreference<String> = ListPreference(
            R.string.subscription_fail,
            { VHXApplication.preferences.failSubscription },
            Category.QA_SUBSCRIPTION_FAIL,
            listOf(
                StringPreference(
                    R.string.subscription_fail_none,
                    "subscription_failure_reason",
                    { failSubscriptionValues[0] },
                    { VHXApplication.preferences.failSubscription = it },
                ),
                StringPreference(
                    R.string.subscription_fail_network_error,
                    "subscription_failure_reason",
                    { failSubscriptionValues[1] },
                    { VHXApplication.preferences.failSubscription = it },
                ),
                StringPreference(
                    R.string.subscription_fail_unknown_error,
                    "subscription_failure_reason",
                    { failSubscriptionValues[2] },
                    { VHXApplication.preferences.failSubscription = it },
                ),
                StringPreference(
                    R.string.subscription_fail_payment_required_error,
                    "subscription_failure_reason",
                    { failSubscriptionValues[3] },
                    { VHXApplication.preferences.failSubscription = it },
                ),
                StringPreference(
                    R.string.subscription_fail_not_found_error,
                    "subscription_failure_reason",
                    { failSubscriptionValues[4] },
                    { VHXApplication.preferences.failSubscription = it },
                ),
            ),
        )
    }

    /**
     * The name is resolved from resources on each access rather than stored.
     */
    val name: String get() = VHXApplication.getString(nameRes)

    /**
     * Fixes T to Boolean for on/off entries.
     */
    class BooleanPreference(
        @StringRes nameRes: Int,
        key: String,
        getValue: () -> Boolean,
        setValue: (Boolean) -> Unit,
    ) : Preference<Boolean>(nameRes, key, getValue, setValue)

    /**
     * Fixes T to String; used for the options of failSubscription.
     */
    class StringPreference(
        @StringRes nameRes: Int,
        key: String,
        getValue: () -> String,
        setValue: (String) -> Unit,
    ) : Preference<String>(nameRes, key, getValue, setValue)

    // A list preference is only set through its options, so its own setter does nothing
    class ListPreference<T>(
        @StringRes nameRes: Int,
        getValue: () -> T,
        val category: Category,
        val options: List<Preference<T>>,
    ) : Preference<T>(nameRes, "", getValue, {})
}
