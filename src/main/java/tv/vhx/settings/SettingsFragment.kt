package tv.vhx.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.ui.theme.ChangeThemeActivity
import tv.vhx.util.ui.theme.ThemeManager

/** The phone's Profile tab: the app's settings (theme; deleting the signed-in account). */
class SettingsFragment : PreferenceFragmentCompat() {

    companion object {
        private const val KEY_CHANGE_THEME = "change_theme"
        private const val KEY_DELETE_ACCOUNT = "delete_account"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // As the preference library does with its own theme, the chosen theme is laid over the host's.
        requireActivity().theme.applyStyle(ThemeManager.currentThemeStyle, true)
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
        onClick(KEY_CHANGE_THEME) {
            @Suppress("DEPRECATION")
            startActivityForResult(Intent(requireContext(), ChangeThemeActivity::class.java), ChangeThemeActivity.CHANGE_THEME_REQUEST_CODE)
        }
        onClick(KEY_DELETE_ACCOUNT) { startActivity(Intent(requireContext(), DeleteAccountActivity::class.java)) }
    }

    private fun onClick(key: String, action: () -> Unit) {
        findPreference<Preference>(key)?.setOnPreferenceClickListener { action(); true }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.setBackgroundColor(ThemeManager.getAppBackgroundColor(requireContext()))
    }

    override fun onResume() {
        super.onResume()
        findPreference<Preference>(KEY_DELETE_ACCOUNT)?.isVisible = VHXApplication.preferences.isLoggedIn
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A new theme: the screen is built again with its colours.
        if (requestCode == ChangeThemeActivity.CHANGE_THEME_REQUEST_CODE && resultCode == Activity.RESULT_OK) requireActivity().recreate()
    }
}
