/*
 * Keeps the viewer-profile list, the active profile id and token, and the cap on user-created
 * profiles as state flows, backed by a ProfileCache and a ProfileApiClient. Construction fills
 * state from the cache first, then launches a fetch that replaces the list and rewrites the cache;
 * if the fetch throws, the cache is reread only while the list is still empty. Local edits (add,
 * update, remove, lock) change the in-memory list and then save it with the current cap. The
 * no-arg constructor also watches the authentication LiveData, refetches when it turns true, and
 * removes that observer in onCleared.
 */
package tv.vhx.profile

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.local.VimeoOTTLocalStorage
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.util.Branded
import tv.vhx.util.SiteConfigFetchedState

class ViewerProfilesViewModel(
    private var profileApi: ProfileApiClient,
    private val profileCache: ProfileCache,
    /** Called when the active profile's kids mode changes. */
    private val onKidsModeChanged: (Boolean) -> Unit = {},
) : ViewModel() {

    private val _profiles = MutableStateFlow<List<ViewerProfile>>(emptyList())
    val profiles: StateFlow<List<ViewerProfile>> = _profiles

    private val _maxUserCreatedProfiles = MutableStateFlow<Int?>(null)

    val canAddProfile: Flow<Boolean> =
        combine(_profiles, _maxUserCreatedProfiles) { profilesList, maxCreated ->
            if (maxCreated != null) {
                // Only profiles not created by default count against the cap, and a null cap means
                // no limit; with a cap of 3 and a list of one default plus two user-created
                // profiles, 2 < 3 gives true.
                profilesList.count { !it.isDefaultCreated } < maxCreated
            } else {
                true
            }
        }

    private val _activeProfileId = MutableStateFlow<String?>(null)
    val activeProfileId: StateFlow<String?> = _activeProfileId

    private val _activeProfileToken = MutableStateFlow<String?>(null)
    val activeProfileToken: StateFlow<String?> = _activeProfileToken

    /** Incremented on each profile switch. */
    private val _profileSwitchCount = MutableStateFlow(0)
    val profileSwitchCount: StateFlow<Int> = _profileSwitchCount

    init {
        // The saved active id is loaded before the cached profiles so applyDefaultActiveProfile
        // keeps it instead of picking the first profile.
        _activeProfileId.value = profileCache.loadActiveProfileId()
        // Load cached profiles immediately
        val cached = profileCache.load()
        if (cached != null) {
            _profiles.value = cached.profiles
            _maxUserCreatedProfiles.value = cached.maxUserCreatedProfiles
            applyDefaultActiveProfile(cached.profiles)
        }
        // Then fetch fresh data from API in background. Wait for the site-config fetch before profile fetch.
        viewModelScope.launch {
            // When the flag is false the fetch waits for SiteConfigFetchedState.await();
            // fetchAndCacheProfiles then reads the flag again and returns at once if it is still
            // false.
            if (!VHXApplication.preferences.userProfilesActive) {
                SiteConfigFetchedState.await()
            }
            fetchAndCacheProfiles()
        }
    }

    /** Observer for AccessApiClient.authenticatedLiveData; stored as field so we can remove it in onCleared. */
    private val authObserver = Observer<Boolean> { authenticated ->
        if (authenticated && !lastObservedAuth) {
            // Refetches only on a false-to-true change, so repeated true emissions do not trigger
            // extra fetches.
            refresh()
        }
        lastObservedAuth = authenticated
    }
    // Seeded from isLoggedIn before observeForever delivers the current value, so an already
    // logged-in user causes no refetch on registration.
    private var lastObservedAuth = false
    // Set only by the no-arg constructor; instances built through the primary constructor never
    // register the observer, so onCleared skips removal.
    private var isObservingAuth = false

    /** No-arg constructor with default dependencies; observes AccessApiClient.authenticatedLiveData to refetch profiles on login. */
    constructor() : this(
        defaultProfileApi(),
        PreferencesProfileCache(),
        { kidsMode ->
            VHXApplication.preferences.activeProfileKidsMode = kidsMode
            AnalyticsClient.notifyActiveProfileKidsModeChanged(kidsMode)
        }
    ) {
        // Runs after all property initializers, so authObserver already exists when it is
        // registered.
        observeAuthStateForRefresh()
    }

    private fun observeAuthStateForRefresh() {
        lastObservedAuth = VHXApplication.preferences.isLoggedIn
        AccessApiClient.authenticatedLiveData.observeForever(authObserver)
        isObservingAuth = true
    }

    override fun onCleared() {
        super.onCleared()
        if (isObservingAuth) {
            AccessApiClient.authenticatedLiveData.removeObserver(authObserver)
        }
    }

    internal suspend fun fetchAndCacheProfiles() {
        if (!VHXApplication.preferences.userProfilesActive) return
        try {
            val response = profileApi.getAll()
            // Entries lacking an index or a name become null in toViewerProfile and are dropped
            // here.
            val items = response.profiles.mapNotNull { it.toViewerProfile() }
            _maxUserCreatedProfiles.value = response.maxUserCreatedProfiles
            _profiles.value = items
            applyDefaultActiveProfile(items)
            profileCache.save(items, response.maxUserCreatedProfiles)
        } catch (_: Exception) {
            // A failed fetch keeps whatever list is already shown; the cache is consulted only
            // when nothing has been loaded.
            if (_profiles.value.isEmpty()) {
                val cached = profileCache.load()
                if (cached != null) {
                    _profiles.value = cached.profiles
                    _maxUserCreatedProfiles.value = cached.maxUserCreatedProfiles
                    applyDefaultActiveProfile(cached.profiles)
                }
            }
        }
    }

    private fun applyDefaultActiveProfile(profiles: List<ViewerProfile>) {
        // Only fills in a missing choice: the first profile's id, or null for an empty list, in
        // which case the next load tries again; its kids mode is reported, false when there is
        // none.
        if (_activeProfileId.value == null) {
            val firstProfile = profiles.firstOrNull()
            _activeProfileId.value = firstProfile?.id
            onKidsModeChanged(firstProfile?.isKidMode ?: false)
        }
    }

    fun setActiveProfile(profileId: String, token: String? = null) {
        // Stored play state and resume info are cleared in the background with errors ignored,
        // before the new profile takes effect.
        VimeoOTTLocalStorage.PlayStateStorage.clear().onErrorComplete().subscribe()
        VimeoOTTLocalStorage.LocalResumeInfoStorage.clear().onErrorComplete().subscribe()
        _activeProfileId.value = profileId
        _activeProfileToken.value = token
        profileCache.saveActiveProfileId(profileId)
        ProfileSelectionSession.onProfileSelected()
        val profile = _profiles.value.find { it.id == profileId }
        // Kids mode comes from the in-memory list, so an id not found there reports false.
        onKidsModeChanged(profile?.isKidMode ?: false)
        // Rises even when the same id is chosen again, which the id flow alone would not re-emit.
        _profileSwitchCount.value = _profileSwitchCount.value + 1
    }

    fun applyUpdate(updated: UserProfile) {
        // An update without index or name is ignored and nothing is saved; otherwise the local
        // isLocked value is kept over the incoming one.
        val viewerProfile = updated.toViewerProfile() ?: return
        _profiles.value = _profiles.value.map { existing ->
            if (existing.id == viewerProfile.id) {
                viewerProfile.copy(isLocked = existing.isLocked)
            } else {
                existing
            }
        }
        persistProfilesCache()
    }

    fun addProfile(newProfile: UserProfile) {
        val viewerProfile = newProfile.toViewerProfile()
        // Appended without checking for an existing id; an invalid profile adds nothing but the
        // cache is still rewritten.
        _profiles.value = _profiles.value + listOfNotNull(viewerProfile)
        persistProfilesCache()
    }

    /** Whether the account holds as many profiles as its plan allows. */
    fun createProfileDisabled(): Result<Boolean> = runCatching {
        // Same rule as canAddProfile, read from current values: with a cap of 2 and two
        // user-created profiles, 2 >= 2 gives true; a null cap gives false.
        _maxUserCreatedProfiles.value?.let { max -> _profiles.value.count { !it.isDefaultCreated } >= max } ?: false
    }

    fun removeProfile(profileId: String) {
        _profiles.value = _profiles.value.filter { it.id != profileId }
        persistProfilesCache()
    }

    fun clearActiveProfile() {
        // Does not call onKidsModeChanged or bump the switch count.
        _activeProfileId.value = null
        _activeProfileToken.value = null
        profileCache.saveActiveProfileId(null)
        ProfileSelectionSession.reset()
    }

    /** Set lock state for a profile by id. */
    fun setProfileLocked(profileId: String, locked: Boolean) {
        val current = _profiles.value
        _profiles.value = current.map { if (it.id == profileId) it.copy(isLocked = locked) else it }
        persistProfilesCache()
    }

    private fun persistProfilesCache() {
        profileCache.save(_profiles.value, _maxUserCreatedProfiles.value)
    }

    fun refresh() {
        // The client is rebuilt so the fetch uses the current userIdOrNone, for example after
        // login.
        profileApi = defaultProfileApi()
        viewModelScope.launch {
            fetchAndCacheProfiles()
        }
    }

    companion object {
        private fun defaultProfileApi(): ProfileApiClient {
            val client = VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString())
            val userId = VHXApplication.preferences.userIdOrNone
            return client.profileApi(userId)
        }
    }
}

/**
 * The nullable index becomes the string id; missing kids, lock or default flags become false.
 */
fun UserProfile.toViewerProfile(): ViewerProfile? {
    return ViewerProfile(
        id = index?.toString() ?: return null,
        name = name ?: return null,
        avatarUrl = profileImageUrl,
        avatarId = profileImageId,
        isKidMode = childMode ?: false,
        isLocked = pinLocked ?: false,
        isDefaultCreated = defaultCreated ?: false
    )
}
