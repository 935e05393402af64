package tv.vhx.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.sha256Hex
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.util.Branded

class AddProfileViewModel(private val profileApi: ProfileApiClient) : ViewModel() {

    sealed class State {
        object Idle : State()
        object Loading : State()
        data class Success(val newProfile: UserProfile) : State()
        /** The entered email code was rejected (HTTP 401). */
        object WrongCode : State()
        /** The entered PIN was rejected (HTTP 401). */
        object WrongPin : State()
        data class Error(val message: String?) : State()
        /**
         * The create call was rejected with HTTP 401; verification is required before the
         * profile can be created.
         */
        object NeedsVerification : State()
        /** The session may not create profiles (HTTP 403): the user signs in again. */
        object LoginRequired : State()
        /**
         * A code or PIN was accepted. Carries the resulting verification token for the create call.
         */
        data class EmailVerified(val verificationToken: String) : State()
    }


    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private val _defaultPicture = MutableStateFlow<ProfilePicture?>(null)
    val defaultPicture: StateFlow<ProfilePicture?> = _defaultPicture

    /**
     * Cached salt returned by [issueVerificationCode].
     * Used when the user submits the email code on the screen.
     */
    private var verificationSalt: String? = null
    /**
     * This is set by challengeForPin and read by verifyPinCode. It stays separate from the email
     * salt so the two flows don't overwrite each other.
     */
    private var pinVerificationSalt: String? = null

    private val _verificationRequired = MutableStateFlow<Boolean?>(null)
    val verificationRequired: StateFlow<Boolean?> = _verificationRequired

    /**
     * `true` if the launch-time verification check failed.
     */
    private val _verificationCheckFailed = MutableStateFlow(false)
    val verificationCheckFailed: StateFlow<Boolean> = _verificationCheckFailed

    init {
        viewModelScope.launch {
            // Default picture fetch and verification check run in parallel.
            launch {
                // The default picture is the first one with no siteId. If the call fails or no
                // such picture exists, the value stays null.
                runCatching { profileApi.getProfilePictures().firstOrNull { it.siteId == null } }
                    .getOrNull()
                    ?.let { _defaultPicture.value = it }
            }
            launch {
                // On failure the requirement stays unknown and the failure is flagged instead.
                try {
                    // The value stays null until this call returns, so null means the requirement
                    // is still unknown.
                    _verificationRequired.value = profileApi.askVerificationForNewProfile()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so that clearing the ViewModel is not reported as a
                    // failed check.
                    throw e
                } catch (_: Exception) {
                    _verificationCheckFailed.value = true
                }
            }
        }
    }

    /**
     * Issues the email OTP code.
     * Caches the returned salt for [verifyEmailCode].
     */
    fun issueVerificationCode() {
        viewModelScope.launch {
            // A failed call leaves any earlier cached salt in place, and no state is emitted.
            runCatching { profileApi.issueVerificationCode().salt }
                .onSuccess { verificationSalt = it }
        }
    }

    /**
     * Claims a PIN challenge.
     * The returned salt is cached for the next [verifyPinCode] call.
     * Fails silently.
     */
    fun challengeForPin() {
        viewModelScope.launch {
            runCatching { profileApi.challengeWithPin().salt }
                .onSuccess { pinVerificationSalt = it }
        }
    }

    /**
     * Submits the user-entered email code. Calls [ProfileApiClient.verifyVerificationToken]
     * to confirm the token is valid, then transitions to [State.EmailVerified].
     * A 401 response emits [State.WrongCode].
     */
    fun verifyEmailCode(code: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            // If there is no salt yet (the code was never issued, or issuing failed), this emits
            // Error with no message and sends no request.
            val salt = verificationSalt ?: run {
                _state.value = State.Error(null); return@launch
            }
            // The token is the SHA-256 hex of the salt followed by the code. The same string is
            // later passed to create.
            val token = sha256Hex(salt + code)
            try {
                profileApi.verifyVerificationToken(token)
                // The token is carried in the state so the caller can hand it to createProfile.
                _state.value = State.EmailVerified(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Only 401 counts as a rejected code. Every other HTTP status is a generic error.
                _state.value = if (e.code() == 401) State.WrongCode else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Submits the user-entered PIN. Verifies it the same way as [verifyEmailCode],
     * transitioning to [State.EmailVerified] on success.
     * A 401 response emits [State.WrongPin].
     */
    fun verifyPinCode(pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            val salt = pinVerificationSalt ?: run {
                _state.value = State.Error(null); return@launch
            }
            val token = sha256Hex(salt + pin)
            try {
                profileApi.verifyVerificationToken(token)
                // A PIN success reuses EmailVerified, so callers handle both paths the same way.
                _state.value = State.EmailVerified(token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                _state.value = if (e.code() == 401) State.WrongPin else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Computes the verification token from the cached salt (sha256(salt + code)) without
     * calling the API, and transitions to [State.EmailVerified].
     */
    fun captureVerificationCode(code: String) {
        val salt = verificationSalt ?: run {
            // Couldn't compute a token — surface as an error so we don't proceed to create.
            _state.value = State.Error(null)
            return
        }
        // Nothing is checked against the server here. A bad code only surfaces when create is
        // called with this token.
        _state.value = State.EmailVerified(sha256Hex(salt + code))
    }

    /**
     * Creates a new profile, optionally with a verification token.
     * A 401 response emits [State.NeedsVerification].
     */
    fun createProfile(
        name: String,
        isKidMode: Boolean,
        profileImageId: Int? = null,
        verificationToken: String? = null,
    ) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val profile = profileApi.create(
                    ProfileRequest(
                        name = name,
                        profileImageId = profileImageId,
                        isKidMode = isKidMode,
                        verificationToken = verificationToken,
                    )
                )
                _state.value = State.Success(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // HTTP 401 from `create` means the server requires verification.
                if (e.code() == 401) {
                    // A 401 from create means verification is required. It is not treated as an
                    // error message.
                    _state.value = State.NeedsVerification
                } else if (e.code() == 403) {
                    _state.value = State.LoginRequired
                } else {
                    // Reading the error body can throw, and the body can only be read once. Any
                    // failure falls back to the exception message.
                    val bodyMessage = runCatching {
                        e.response()?.errorBody()?.string()
                    }.getOrNull()
                    val apiMessage = runCatching {
                        // The body is expected to look like {"errors": ["..."]}, and only the
                        // first entry is shown. Any other shape yields null, so e.message is used.
                        bodyMessage?.let { JSONObject(it).getJSONArray("errors").getString(0) }
                    }.getOrNull()
                    _state.value = State.Error(apiMessage ?: e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Uses the cached email code salt (issuing one only if none is cached), verifies the token
     * built from it via [ProfileApiClient.verifyVerificationToken], then creates the profile
     * with that token.
     */
    fun retryCreateWithEmailCode(code: String, name: String, isKidMode: Boolean, profileImageId: Int?) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // The cached verificationSalt matches the code the user received. A new code is
                // issued and cached only when no salt is cached yet.
                val freshSalt = verificationSalt
                    ?: profileApi.issueVerificationCode().salt.also { verificationSalt = it }
                val verificationToken = sha256Hex(freshSalt + code)
                profileApi.verifyVerificationToken(verificationToken)
                val profile = profileApi.create(
                    ProfileRequest(
                        name = name,
                        profileImageId = profileImageId,
                        isKidMode = isKidMode,
                        verificationToken = verificationToken,
                    )
                )
                _state.value = State.Success(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 401 from any of the three calls, including a rejected code at verify, maps to
                // NeedsVerification rather than WrongCode.
                if (e.code() == 401) {
                    _state.value = State.NeedsVerification
                } else {
                    val bodyMessage = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                    val apiMessage = runCatching {
                        bodyMessage?.let { JSONObject(it).getJSONArray("errors").getString(0) }
                    }.getOrNull()
                    _state.value = State.Error(apiMessage ?: e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Claims a fresh PIN challenge, verifies the token built from it via
     * [ProfileApiClient.verifyVerificationToken], then creates the profile.
     */
    fun retryCreateWithPin(pin: String, name: String, isKidMode: Boolean, profileImageId: Int?) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // This uses a fresh PIN challenge on every retry. The cached pinVerificationSalt
                // is neither read nor updated.
                val freshSalt = profileApi.challengeWithPin().salt
                val verificationToken = sha256Hex(freshSalt + pin)
                profileApi.verifyVerificationToken(verificationToken)
                val profile = profileApi.create(
                    ProfileRequest(
                        name = name,
                        profileImageId = profileImageId,
                        isKidMode = isKidMode,
                        verificationToken = verificationToken,
                    )
                )
                _state.value = State.Success(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 401 here maps to NeedsVerification, not WrongPin, even when the verify step
                // rejected the PIN.
                if (e.code() == 401) {
                    _state.value = State.NeedsVerification
                } else {
                    val bodyMessage = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                    val apiMessage = runCatching {
                        bodyMessage?.let { JSONObject(it).getJSONArray("errors").getString(0) }
                    }.getOrNull()
                    _state.value = State.Error(apiMessage ?: e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Callers reset to Idle after handling a terminal state, so the same state is not handled
     * again.
     */
    fun resetState() { _state.value = State.Idle }

    /**
     * The no-argument constructor builds the client from the branded site id and the stored user
     * id. This lets a factory that needs no arguments create the ViewModel.
     */
    constructor() : this(
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString())
            .profileApi(VHXApplication.preferences.userIdOrNone)
    )
}
