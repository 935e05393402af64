/*
 * Builds the TV settings step screen as a column of buttons, each opening a preference screen or a
 * subscription flow through TvHomeActivity.
 */
package tv.vhx.tv.home.settings

import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment.LaunchMode
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.util.Branded

/** The TV settings screen, a step screen: playback preferences, sign in, subscribe, restore purchases and, on test sites, the QA settings. */
class TvSettingsFragment : StepFragment() {

    override fun createContentView(container: ViewGroup?) {
        // The fragment must be hosted by TvHomeActivity, or the cast throws. Login state is read
        // once here, so the buttons stay as they are until the view is built again.
        val home = requireActivity() as TvHomeActivity
        val loggedIn = VHXApplication.preferences.isLoggedIn
        setTitle(R.string.tv_settings_title)
        // Buttons appear in call order, and with a null container none are added.
        fun entry(id: Int, text: Int, open: () -> Unit) = container?.addStepButton(id, getString(text), open)
        entry(R.id.tv_settings_playback, R.string.tv_settings_playback) { home.navigateToFragment(TvSettingsPreferenceFragment.newInstance(Preference.Category.PLAYBACK)) }
        if (!loggedIn) entry(R.id.tv_settings_sign_in, R.string.tv_settings_sign_in) { home.launchSubscription(LaunchMode.SIGN_IN) }
        // Signed-in users renew; everyone else starts a new subscription.
        entry(R.id.tv_settings_subscribe, R.string.tv_settings_subscribe) { home.launchSubscription(if (loggedIn) LaunchMode.RENEW else LaunchMode.START) }
        entry(R.id.tv_settings_restore, R.string.tv_settings_restore) { home.launchSubscription(LaunchMode.RESTORE) }
        if (Branded.isTestSite()) entry(R.id.tv_settings_qa, R.string.tv_settings_qa) { home.navigateToFragment(TvQaSettingsFragment()) }
    }
}
