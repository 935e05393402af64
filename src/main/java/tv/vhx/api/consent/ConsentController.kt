package tv.vhx.api.consent

import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import tv.vhx.VHXApplication
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.SiteConfigFetchedState
import tv.vhx.util.agesignals.AgeSignalsIntegration
import tv.vhx.util.agesignals.getAnalyticsAllowed

object ConsentController {

    private const val PREFS_NAME = "cookie_policy"
    private const val KEY_CACHED_SDKS = "cached_sdk_status"
    private const val KEY_CACHED_SDK_KEYS = "cached_sdk_keys"
    private const val KEY_LOCAL_PREFS = "local_consent_prefs"
    private const val KEY_LOCAL_PREF_KEYS = "local_consent_pref_keys"
    private const val KEY_PREFERENCES_STORED = "local_consent_prefs_stored"

    private val repository = ConsentRepository()
    private val scope = VHXApplication.scope

    private val _sdkStatus = MutableStateFlow<SdkStatusState>(SdkStatusState.Loading)
    val sdkStatus: StateFlow<SdkStatusState> = _sdkStatus.asStateFlow()

    private val _consentDebugMode = MutableStateFlow(VHXApplication.preferences.consentDebugMode)
    val consentDebugMode: StateFlow<Boolean> = _consentDebugMode.asStateFlow()

    private var debugDeviceId: String? = null

    fun setConsentDebugMode(value: Boolean) {
        // The flag is persisted so debug mode survives a restart.
        VHXApplication.preferences.consentDebugMode = value
        _consentDebugMode.value = value
    }

    private val _bannerEvent = MutableSharedFlow<BannerEvent>()
    val bannerEvent: SharedFlow<BannerEvent> = _bannerEvent.asSharedFlow()

    private var isInitialized = false

    private var nativeConsentType: String? = null
    private var nativeBannerProvider: String? = null

    // Local consent preferences for anonymous/logged-in users without server-side prefs
    private var localPreferences: Map<String, Boolean>? = null
    private var preferencesStoredOnBackend: Boolean = false

    // Auth state is derived from the app's login state
    private fun getSiteId(): String = Branded.siteId.toString()

    private fun isLoggedIn(): Boolean = VHXApplication.preferences.isLoggedIn

    internal fun getDeviceId(): String =
        if (consentDebugMode.value) {
            // This is null until initialize() runs in debug mode, so the stored device ID is used
            // until then and an empty string after that.
            debugDeviceId
        } else {
            null
        }
            ?: VHXApplication.preferences.deviceId
            ?: ""

    /**
     * Initialize the consent system after site config is ready.
     *
     * Fetches the banner config and proceeds only when consent is allowed.
     * For native: decides whether to show the banner based on the `show_banner_again` flag
     * and whether local preferences already exist. If the banner is not shown, stored
     * local preferences are synced to the backend when they are not stored there yet.
     *
     * For Ketch: emits an event to initialize the Ketch banner.
     *
     * When the new cookie banner is disabled, consent defaults to allowed for every key
     * so all SDKs initialise normally.
     */
    fun initialize() {
        // Repeat calls are ignored except in debug mode, where every call runs again with a
        // freshly rotated device ID.
        if (isInitialized && !consentDebugMode.value) return
        isInitialized = true
        if (consentDebugMode.value) {
            // A new ID per debug run lets the backend treat the device as unseen.
            debugDeviceId = UUID.randomUUID().toString()
        }

        // The work runs asynchronously, so initialize returns before any status or banner event is
        // produced.
        scope.launch {
            loadLocalPreferences()

            // Show cached statuses if available
            applyCachedOrDisableAll()

            // Await site config — initialize() may be called before the fetch completes
            SiteConfigFetchedState.await()

            // Feature flag - feature disabled, allow all SDKs
            if (!VHXApplication.preferences.newCookieBannerEnabled) {
                val allSdksAllowed = ConsentKey.all.associateWith { true }
                _sdkStatus.value = SdkStatusState.Ready(allSdksAllowed)
                return@launch
            }

            val config = fetchBannerConfig()
            // The banner config is fetched first. When consent is not allowed, the status keeps
            // the cached or empty value from applyCachedOrDisableAll.
            if (!consentAllowed()) return@launch

            when (config) {
                is BannerConfigState.Native -> {
                    if (shouldShowNativeBanner(config)) {
                        // Save state, banner UI shows itself
                        nativeConsentType = config.nativeConfig.consentType
                        nativeBannerProvider = config.provider
                        _bannerEvent.emit(BannerEvent.ShowNativeBanner(config.nativeConfig))
                    } else {
                        // Preferences already stored on the backend
                        if (preferencesStoredOnBackend) return@launch
                        // Sync local preferences unless the user is anonymous on the native provider
                        if (isLoggedIn() || config.provider != "native") {
                            // With no local preferences there is nothing to sync, so the cached or
                            // empty status applied earlier stays in place.
                            val prefs = localPreferences ?: return@launch
                            val result = repository.updateUserCookies(
                                getSiteId(), config.nativeConfig.consentType, getDeviceId(), prefs,
                            )
                            if (result.isSuccess) {
                                markPreferencesStoredOnBackend()
                                fetchAndApplySdkStatus()
                            }
                        }
                    }
                }

                is BannerConfigState.Ketch -> {
                    _bannerEvent.emit(BannerEvent.InitKetch(config.config))
                }

                else -> Unit
            }
        }
    }

    fun updateSdkStatus() {
        // Unlike the other entry points, this does nothing when the flag is off instead of marking
        // all SDKs allowed.
        if (!VHXApplication.preferences.newCookieBannerEnabled) return
        scope.launch { refreshSdkStatus() }
    }

    private suspend fun refreshSdkStatus() {

        // Reset to loading while debug mode is active
        if (consentDebugMode.value) {
            // In debug mode the old status is hidden while the rotated device's status loads.
            _sdkStatus.value = SdkStatusState.Loading
        }

        // Feature flag - feature disabled, allow all SDKs
        if (!VHXApplication.preferences.newCookieBannerEnabled) {
            val allSdksAllowed = ConsentKey.all.associateWith { true }
            _sdkStatus.value = SdkStatusState.Ready(allSdksAllowed)
            return
        }

        when (val config = fetchBannerConfig()) {
            is BannerConfigState.Native -> {
                if (!consentAllowed()) return
                // Banner not shown: sync stored local preferences first
                if (!shouldShowNativeBanner(config)) {
                    // The anonymous native-provider case with preferences already on the backend
                    // returns without fetching SDK status. Every other case re-syncs local
                    // preferences before the fetch.
                    if (isLoggedIn() || config.provider != "native" || !preferencesStoredOnBackend) {
                        val prefs = localPreferences ?: return
                        val result = repository.updateUserCookies(
                            getSiteId(),
                            config.nativeConfig.consentType,
                            getDeviceId(),
                            prefs,
                        )
                        if (result.isSuccess) markPreferencesStoredOnBackend()
                    } else {
                        // Anonymous user with preferences already stored — already initialized, nothing to do
                        return
                    }
                }
                // Refresh SDK status
                fetchAndApplySdkStatus()
            }

            is BannerConfigState.Ketch -> {
                if (!consentAllowed()) return
                _bannerEvent.emit(BannerEvent.InitKetch(config.config))
            }

            else -> Unit
        }
    }

    /**
     * Called when the native banner is dismissed with the chosen preferences.
     */
    fun onNativeBannerDismissed(preferences: Map<String, Boolean>) = scope.launch {
        // Without a banner shown in this process there is no consent type, so the dismissal is
        // dropped and nothing is saved locally either.
        val consentType = nativeConsentType ?: return@launch

        // Saving locally first, with the stored flag reset, means a failed backend call is retried
        // by a later initialize, refresh or sign-in.
        saveLocalPreferences(preferences)

        // Skip the backend sync for anonymous users on the native provider
        if (isLoggedIn() || nativeBannerProvider != "native") {
            val result = repository.updateUserCookies(
                getSiteId(), consentType, getDeviceId(), preferences,
            )
            if (result.isSuccess) {
                markPreferencesStoredOnBackend()
            }
        }

        fetchAndApplySdkStatus()
    }

    /**
     * Consent is evaluated only when analytics tools are enabled and the age signals allow analytics.
     */
    private suspend fun consentAllowed(): Boolean {

        // Feature disabled
        if (!Branded.enableAnalyticsTools) {
            return false
        }

        // Age signals okay?
        val status = AgeSignalsIntegration.ageSignalsStatusFlow.filterNotNull().first()

        return status.getAnalyticsAllowed()
    }

    /**
     * Called when user signs in.
     * Populates backend with local preferences for anonymous-populated users on sign-in.
     */
    fun onSignIn() {
        scope.launch {
            // Feature disabled, allow all SDKs
            if (!VHXApplication.preferences.newCookieBannerEnabled) {
                val allSdksAllowed = ConsentKey.all.associateWith { true }
                _sdkStatus.value = SdkStatusState.Ready(allSdksAllowed)
                return@launch
            }

            if (!consentAllowed()) return@launch

            when (val config = fetchBannerConfig()) {
                is BannerConfigState.Native -> {
                    // The consent type of a banner shown in this session takes precedence over the
                    // freshly fetched one.
                    val consentType = nativeConsentType ?: config.nativeConfig.consentType
                    val prefs = localPreferences
                    if (prefs != null && !preferencesStoredOnBackend) {
                        val result = repository.updateUserCookies(
                            getSiteId(), consentType, getDeviceId(), prefs,
                        )
                        if (result.isSuccess) {
                            markPreferencesStoredOnBackend()
                            fetchAndApplySdkStatus()
                        }
                    } else {
                        // This is reached both when no local preferences exist and when they are
                        // already on the backend.
                        fetchAndApplySdkStatus()
                    }
                }

                is BannerConfigState.Ketch -> _bannerEvent.emit(BannerEvent.InitKetch(config.config))
                else -> Unit
            }
        }
    }

    /**
     * Called when user signs out.
     */
    fun onSignOut() {
        // Only the stored flag is reset; local preferences remain, so the next sign-in pushes them
        // to the new account.
        preferencesStoredOnBackend = false
        VHXApplication.preferences.context
            .getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .putBoolean(KEY_PREFERENCES_STORED, false)
            .apply()
    }

    /**
     * Fetches SDK statuses from Consents Provider and updates StateFlow.
     */
    private suspend fun fetchAndApplySdkStatus() {
        val result = if (isLoggedIn()) {
            repository.getSdkStatus(getSiteId(), getDeviceId())
        } else {
            // Anonymous status is computed from local choices, and an empty map is sent when none
            // exist.
            repository.getAnonymousSdkStatus(getSiteId(), getDeviceId(), localPreferences ?: emptyMap())
        }
        result.onSuccess { response ->
            _sdkStatus.value = SdkStatusState.Ready(response.sdks)
            cacheSdkStatus(response.sdks)
        }
        result.onFailure {
            // On failure the cached SDK status on disk is left untouched.
            _sdkStatus.value = SdkStatusState.Error
        }
    }

    /**
     * Native banner shows if:
     * debug mode is active OR
     * first time visit (no local preferences yet) for anonymous users OR
     * logged-in with config.showBannerAgain == true.
     */
    private fun shouldShowNativeBanner(config: BannerConfigState.Native): Boolean = when {
        consentDebugMode.value -> true
        // Anonymous users see the banner only until a local choice exists. Logged-in users see it
        // only when showBannerAgain is true, and null counts as false.
        !isLoggedIn() -> localPreferences == null
        else -> config.showBannerAgain == true
    }

    /**
     * Apply cached SDK status if available, otherwise disable all SDKs
     */
    private fun applyCachedOrDisableAll() {
        val cached = loadCachedSdkStatus()
        // A missing cache still yields Ready with an empty map rather than Loading, giving
        // consumers a settled state before the network answers.
        _sdkStatus.value = cached
            ?.let { SdkStatusState.Ready(it) }
            ?: SdkStatusState.Ready(emptyMap())
    }

    /**
     * Fetch banner config from backend. Any error returns Error.
     */
    private suspend fun fetchBannerConfig(): BannerConfigState {
        val configResult = repository.getBannerConfig(getSiteId())

        return when {
            configResult.isFailure -> BannerConfigState.Error

            else -> {
                val configResponse = configResult.getOrNull() ?: return BannerConfigState.Error

                // TV always uses native; mobile uses Ketch unless provider is "native".
                if (configResponse.provider == "native" || Device.isTv()) {
                    // A native or Ketch provider without its config block is treated as an error,
                    // and callers then do nothing.
                    val nativeConfig = configResponse.native ?: return BannerConfigState.Error
                    BannerConfigState.Native(
                        nativeConfig = nativeConfig,
                        showBannerAgain = configResponse.showBannerAgain,
                        provider = configResponse.provider,
                    )
                } else {
                    val ketchConfig = configResponse.ketch ?: return BannerConfigState.Error
                    BannerConfigState.Ketch(ketchConfig)
                }
            }
        }
    }

    /**
     * Cache SDK status so it can be restored instantly even on later loads.
     */
    private fun cacheSdkStatus(sdks: Map<String, Boolean>) {
        // Mode 0 is MODE_PRIVATE.
        val prefs = VHXApplication.preferences.context
            .getSharedPreferences(PREFS_NAME, 0)

        val editor = prefs.edit()
        sdks.forEach { (key, value) ->
            editor.putBoolean("${KEY_CACHED_SDKS}.$key", value)
        }
        // SharedPreferences cannot list keys by prefix, so the key set is stored alongside. For
        // example, {a=true, b=false} writes cached_sdk_status.a=true, cached_sdk_status.b=false
        // and the key set {a, b}.
        editor.putStringSet(KEY_CACHED_SDK_KEYS, sdks.keys)
        editor.apply()
    }

    /**
     * Load cached SDK status if available.
     */
    private fun loadCachedSdkStatus(): Map<String, Boolean>? {
        // Debug mode rotates device ID, ignore any existing consents
        if (consentDebugMode.value) return null
        val prefs = VHXApplication.preferences.context
            .getSharedPreferences(PREFS_NAME, 0)

        val keys = prefs.getStringSet(KEY_CACHED_SDK_KEYS, null) ?: return null

        // Only keys in the stored set are read; a key whose value entry is missing reads as false.
        return keys.associateWith { key ->
            prefs.getBoolean("${KEY_CACHED_SDKS}.$key", false)
        }
    }

    // Local preferences support for anonymous and logged-in devices without server-side prefs
    private fun saveLocalPreferences(preferences: Map<String, Boolean>) {
        localPreferences = preferences
        // A new local choice invalidates the backend flag until a sync succeeds.
        preferencesStoredOnBackend = false
        val editor = VHXApplication.preferences.context
            .getSharedPreferences(PREFS_NAME, 0)
            .edit()
        preferences.forEach { (key, value) ->
            editor.putBoolean("$KEY_LOCAL_PREFS.$key", value)
        }
        editor.putStringSet(KEY_LOCAL_PREF_KEYS, preferences.keys)
        editor.putBoolean(KEY_PREFERENCES_STORED, false)
        editor.apply()
    }

    private fun markPreferencesStoredOnBackend() {
        preferencesStoredOnBackend = true
        VHXApplication.preferences.context
            .getSharedPreferences(PREFS_NAME, 0)
            .edit()
            .putBoolean(KEY_PREFERENCES_STORED, true)
            .apply()
    }

    private fun loadLocalPreferences() {
        val prefs = VHXApplication.preferences.context.getSharedPreferences(PREFS_NAME, 0)
        val keys = prefs.getStringSet(KEY_LOCAL_PREF_KEYS, null) ?: return
        // A stored but empty key set still yields a non-null map, so anonymous users are not shown
        // the banner again.
        localPreferences = keys.associateWith { prefs.getBoolean("$KEY_LOCAL_PREFS.$it", false) }
        preferencesStoredOnBackend = prefs.getBoolean(KEY_PREFERENCES_STORED, false)
    }
}
