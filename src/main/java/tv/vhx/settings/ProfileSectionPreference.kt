/*
 * Shows the profile management section, drawn with Compose, as one non-selectable row in a
 * settings preference list. setProfiles writes the profile list, active id and add-entry flag into
 * Compose state holders that the content set in onBindViewHolder reads, so later calls recompose
 * the row without a rebind. User actions go to nullable callback properties, which are read only
 * when an action fires, so they can be set before or after binding.
 */
package tv.vhx.settings

import android.content.Context
import android.util.AttributeSet

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.profile.ViewerProfile
import tv.vhx.settings.compose.SettingsProfileSection
import tv.vhx.ui.AppTheme

/**
 * Profile section item for the PreferenceScreen.
 * Renders the profile management UI with Compose inside the settings list.
 */
class ProfileSectionPreference @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : Preference(context, attrs) {

    /**
     * These are Compose state, so assignments in setProfiles recompose content already set on the
     * view.
     */
    private val profilesState = mutableStateOf<List<ViewerProfile>>(emptyList())
    private val activeProfileIdState = mutableStateOf<String?>(null)
    internal val canAddProfileState = mutableStateOf(true)

    init {
        layoutResource = R.layout.preference_profile_section
        isSelectable = false
    }

    var onEditProfile: ((ViewerProfile) -> Unit)? = null
    var onProfileClick: ((ViewerProfile) -> Unit)? = null
    var onAddProfile: (() -> Unit)? = null
    var onManageProfiles: (() -> Unit)? = null

    fun setProfiles(list: List<ViewerProfile>, activeProfileId: String?, canAddProfile: Boolean = true) {
        profilesState.value = list
        activeProfileIdState.value = activeProfileId
        canAddProfileState.value = canAddProfile
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The row layout must have a ComposeView as its root; any other view gets no content and
        // raises no error.
        val composeView = holder.itemView as? ComposeView ?: return
        composeView.consumeWindowInsets = false
        composeView.setContent {
            val profiles = profilesState.value
            val activeId = activeProfileIdState.value
            AppTheme {
                // Each callback is wrapped so that an unset one makes the action a no-op instead
                // of failing.
                SettingsProfileSection(
                    profiles = profiles,
                    selectedProfileId = activeId,
                    onEditProfile = { profile ->
                        onEditProfile?.invoke(profile)
                    },
                    onProfileClick = { profile ->
                        onProfileClick?.invoke(profile)
                    },
                    onAddProfile = { onAddProfile?.invoke() },
                    onManageProfiles = { onManageProfiles?.invoke() },
                    showAddProfile = canAddProfileState.value,
                    kidsEnabled = VHXApplication.preferences.childProfilesEnabled,
                )
            }
        }
    }
}
