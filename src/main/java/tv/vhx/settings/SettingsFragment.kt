/*
 * Shows the phone's settings list from R.xml.settings and wires its entries. The theme entry opens
 * the theme chooser and recreates the activity when a theme comes back; the delete entry opens
 * account deletion. The profile strip, only inside HomeActivity, follows the shared profiles view
 * model while started. Each resume re-checks sign-in and profile flags to decide which entries
 * show.
 */
package tv.vhx.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.home.HomeActivity
import tv.vhx.profile.AddProfileFragment
import tv.vhx.profile.EditProfileFragment
import tv.vhx.profile.ViewerProfilesFragment
import tv.vhx.profile.ViewerProfilesViewModel
import tv.vhx.profile.openViewerProfile
import tv.vhx.VHXApplication
import tv.vhx.util.ui.theme.ChangeThemeActivity
import tv.vhx.util.ui.theme.ThemeManager

/** The phone's Profile tab: the app's settings (theme; deleting the signed-in account). */
class SettingsFragment : PreferenceFragmentCompat() {

    companion object {
        /**
         * Must match the preference keys in the settings XML, or findPreference finds nothing and
         * the entry stays unwired.
         */
        private const val KEY_CHANGE_THEME = "change_theme"
        private const val KEY_DELETE_ACCOUNT = "delete_account"
        private const val KEY_PROFILE_SECTION = "profile_section"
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
        bindProfileSection()
    }

    /** The viewer profiles strip: the active profile first; tap another to switch, edit, add, or manage them all. */
    private fun bindProfileSection() {
        // Nothing is wired if the XML has no section or the host is not HomeActivity.
        val section = findPreference<ProfileSectionPreference>(KEY_PROFILE_SECTION) ?: return
        val home = activity as? HomeActivity ?: return
        // Scoped to the activity, so the strip shares profile state with the other profile
        // screens.
        val profiles = ViewModelProvider(home)[ViewerProfilesViewModel::class.java]
        // The switch keeps this screen: it neither pops back to the profiles screen nor jumps to
        // browse afterwards.
        section.onProfileClick = { home.openViewerProfile(it, profiles.activeProfileId.value, popToProfilesScreen = false, goToBrowseAfterSwitch = false) }
        section.onEditProfile = { home.navigateToFragment(EditProfileFragment.newInstance(it), EditProfileFragment::class.java.name) }
        section.onAddProfile = { home.navigateToFragment(AddProfileFragment(), AddProfileFragment::class.java.name) }
        section.onManageProfiles = { home.navigateToFragment(ViewerProfilesFragment.newInstance(), ViewerProfilesFragment::class.java.name) }
        lifecycleScope.launch {
            // Collects only while the fragment is started and restarts on return, so the strip is
            // refreshed after edits elsewhere.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // combine emits again when any of the three flows changes, and each emission is
                // destructured into the list, the active id and the add flag.
                combine(profiles.profiles, profiles.activeProfileId, profiles.canAddProfile, ::Triple).collect { (list, active, canAdd) ->
                    section.setProfiles(list, active, canAdd)
                }
            }
        }
    }

    private fun onClick(key: String, action: () -> Unit) {
        // Returning true marks the click as handled.
        findPreference<Preference>(key)?.setOnPreferenceClickListener { action(); true }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list sits on the theme's app background colour rather than the default.
        view.setBackgroundColor(ThemeManager.getAppBackgroundColor(requireContext()))
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so signing in or out elsewhere updates which entries show; the
        // profile strip needs both a signed-in user and active profiles.
        findPreference<Preference>(KEY_DELETE_ACCOUNT)?.isVisible = VHXApplication.preferences.isLoggedIn
        findPreference<Preference>(KEY_PROFILE_SECTION)?.isVisible = VHXApplication.preferences.run { isLoggedIn && userProfilesActive }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // A new theme: the screen is built again with its colours.
        if (requestCode == ChangeThemeActivity.CHANGE_THEME_REQUEST_CODE && resultCode == Activity.RESULT_OK) requireActivity().recreate()
    }
}
