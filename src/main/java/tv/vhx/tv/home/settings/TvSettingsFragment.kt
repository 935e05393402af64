package tv.vhx.tv.home.settings

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment.LaunchMode
import tv.vhx.util.Branded

/** The TV settings screen: playback preferences, sign in, subscribe, restore purchases and, on test sites, the QA settings. */
class TvSettingsFragment : TvBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val home = requireActivity() as TvHomeActivity
        val loggedIn = VHXApplication.preferences.isLoggedIn
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(96, 48, 96, 48)
            setBackgroundColor(context.getColor(R.color.tv_gate_background))
            addView(TextView(context).apply { setText(R.string.tv_settings_title); setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f) })
            fun entry(id: Int, text: Int, open: () -> Unit) = addView(Button(context).apply { this.id = id; setText(text); setOnClickListener { open() } })
            entry(R.id.tv_settings_playback, R.string.tv_settings_playback) { home.navigateToFragment(TvSettingsPreferenceFragment.newInstance(Preference.Category.PLAYBACK)) }
            if (!loggedIn) entry(R.id.tv_settings_sign_in, R.string.tv_settings_sign_in) { home.launchSubscription(LaunchMode.SIGN_IN) }
            entry(R.id.tv_settings_subscribe, R.string.tv_settings_subscribe) { home.launchSubscription(if (loggedIn) LaunchMode.RENEW else LaunchMode.START) }
            entry(R.id.tv_settings_restore, R.string.tv_settings_restore) { home.launchSubscription(LaunchMode.RESTORE) }
            if (Branded.isTestSite()) entry(R.id.tv_settings_qa, R.string.tv_settings_qa) { home.navigateToFragment(TvQaSettingsFragment()) }
        }
    }
}
