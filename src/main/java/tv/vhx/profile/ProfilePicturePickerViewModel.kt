/*
 * Loads the available profile pictures once, when the view model is created. It exposes them as a
 * Loading, Success or Error state, and holds the chosen picture in a separate flow. Pictures are
 * split into at most two sections by whether they carry a site id, and each section is sorted by
 * position. Selecting a picture only updates the selection flow and never changes the loading
 * state.
 */
package tv.vhx.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.util.Branded

class ProfilePicturePickerViewModel(
    private val profileApi: ProfileApiClient
) : ViewModel() {

    /**
     * The default viewModels() factory uses this no-argument constructor, which builds the API
     * client for the branded site and the stored user.
     */
    constructor() : this(
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString()).profileApi(VHXApplication.preferences.userIdOrNone)
    )

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state

    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)
    val selectedPicture: StateFlow<ProfilePicture?> = _selectedPicture

    init {
        loadPictures()
    }

    private fun loadPictures() {
        viewModelScope.launch {
            try {
                val pictures = profileApi.getProfilePictures()
                // For example, unbranded pictures at positions 2 and 1 plus one picture with a
                // site id give [unbranded [1, 2], branded [that one]], because false sorts before
                // true. An empty response yields Success with no sections.
                val pictureSections = pictures
                    .groupBy { it.siteId != null }
                    .map { (isBranded, sectionPictures) ->
                        PictureSection(
                            isBranded = isBranded,
                            pictures = sectionPictures.sortedBy { it.position }
                        )
                    }
                    .sortedBy { it.isBranded } // Non-branded avatars first, branded last

                _state.value = State.Success(pictureSections)
            } catch (e: Exception) {
                // The exception message may be null, so the UI can receive an Error with no text.
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Any picture is accepted, and nothing checks that it belongs to the loaded sections.
     */
    fun selectPicture(picture: ProfilePicture) {
        _selectedPicture.value = picture
    }

    sealed class State {
        object Loading : State()
        data class Success(val sections: List<PictureSection>) : State()
        data class Error(val message: String?) : State()
    }

    data class PictureSection(
        val isBranded: Boolean,
        val pictures: List<ProfilePicture>
    )
}
