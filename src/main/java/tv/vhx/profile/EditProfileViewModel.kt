/*
 * Drives the profile edit, unlock and delete screens by running profile API calls in
 * viewModelScope and publishing each outcome as a State on a StateFlow that the UI observes.
 * Verification takes two steps. First, challengeForPin or issueVerificationCode stores a server
 * salt in a private field. Later, the matching verify method hashes that salt with the user's
 * input into a token, and if the salt fetch has not succeeded first, verification ends in
 * Error(null). Calls that report results set Loading, run the request on ioDispatcher, then map
 * the result or exception to a State, rethrowing cancellation.
 */
package tv.vhx.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

import retrofit2.HttpException

import tv.vhx.VHXApplication
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.ProfileNotAccessibleException
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.api.sha256Hex
import tv.vhx.util.Branded

/**
 * Both dependencies are constructor parameters, so any ProfileApiClient and dispatcher can be
 * supplied; ioDispatcher is where every network call runs.
 */
class EditProfileViewModel(
    internal val profileApi: ProfileApiClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    /**
     * This no-argument constructor, as a default ViewModel factory requires, builds a remote
     * client for the branded site id scoped to the stored user id or its none value.
     */
    constructor() : this(
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString())
            .profileApi(VHXApplication.preferences.userIdOrNone)
    )

    /**
     * Salt from issueVerificationCode, read by verifyEmailCode; it stays null until a fetch
     * succeeds, and a failed fetch leaves any earlier value in place.
     */
    private var verificationSalt: String? = null
    /**
     * Salt from challengeForPin, read by verifyPinCode, with the same null and failure behaviour
     * as verificationSalt.
     */
    private var pinVerificationSalt: String? = null

    /**
     * Every outcome the screen reacts to; the view model starts at Idle and only ever moves
     * between these.
     */
    sealed class State {
        object Idle : State()
        object Loading : State()
        data class EmailVerified(val verificationToken: String) : State()
        data class PinValid(val pin: String) : State()
        object WrongCode : State()
        object WrongPin : State()
        object VerificationRequired : State()
        data class Success(val updatedProfile: UserProfile? = null) : State()
        data class Error(val message: String?) : State()
    }

    /**
     * Only this class writes the backing flow; observers get the read-only state view.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Requests a PIN challenge and keeps the returned salt for [verifyPinCode].
     */
    fun challengeForPin() {
        // This runs on ioDispatcher and never touches state, so a failed challenge is silent; its
        // only visible effect is a later Error(null) from verifyPinCode.
        viewModelScope.launch(ioDispatcher) {
            runCatching { profileApi.challengeWithPin().salt }
                .onSuccess { salt ->
                    pinVerificationSalt = salt
                }
        }
    }

    /**
     * Hashes the salt with the PIN into a verification token and has the server verify it.
     */
    fun verifyPinCode(pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val salt = pinVerificationSalt ?: run {
                    _state.value = State.Error(null)
                    return@launch
                }
                // The token is the SHA-256 hex of the salt followed by the pin, so salt "s1" with
                // pin "1234" hashes the string "s11234".
                val verificationToken = sha256Hex(salt + pin)
                withContext(ioDispatcher) {
                    profileApi.verifyVerificationToken(verificationToken)
                }
                // A successful PIN check reports the same EmailVerified state as verifyEmailCode,
                // carrying the token for a later update or delete.
                _state.value = State.EmailVerified(verificationToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Only 401 is read as a rejected token and shown as a wrong PIN; any other HTTP
                // status becomes an Error with the exception message.
                _state.value = if (e.code() == 401) {
                    State.WrongPin
                } else {
                    State.Error(e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Switches to the profile with the given PIN and transitions to PinValid, which keeps the pin
     * for later calls.
     */
    fun unlockWithPin(profileId: String, pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                withContext(ioDispatcher) {
                    // The raw pin travels in the switch request body; no salt or hashing is
                    // involved on this path.
                    profileApi.switch(profileId, ProfileRequest(pin = pin))
                }
                _state.value = State.PinValid(pin)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Both 401 and 403 count as a wrong PIN here, whereas verifyPinCode maps only 401.
                _state.value = if (e.code() == 401 || e.code() == 403) {
                    State.WrongPin
                } else {
                    State.Error(e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Issues a verification code and keeps the returned salt for [verifyEmailCode].
     */
    fun issueVerificationCode() {
        // Like challengeForPin, failures are swallowed and state is left unchanged.
        viewModelScope.launch(ioDispatcher) {
            runCatching { profileApi.issueVerificationCode().salt }
                .onSuccess { salt ->
                    verificationSalt = salt
                }
        }
    }

    /**
     * Hashes the salt with the entered code into a verification token and has the server verify it.
     */
    fun verifyEmailCode(code: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val salt = verificationSalt ?: run {
                    _state.value = State.Error(null)
                    return@launch
                }
                // Same hashing as verifyPinCode, but with the e-mail salt, so "s1" and code "987"
                // hash "s1987".
                val verificationToken = sha256Hex(salt + code)
                withContext(ioDispatcher) {
                    profileApi.verifyVerificationToken(verificationToken)
                }
                _state.value = State.EmailVerified(verificationToken)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 401 here means the entered e-mail code was wrong.
                _state.value = if (e.code() == 401) {
                    State.WrongCode
                } else {
                    State.Error(e.message)
                }
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /** Deleting a profile needs the account holder's verification first. */
    fun initiateProfileDelete() {
        // Sets state synchronously with no network call.
        _state.value = State.VerificationRequired
    }

    fun resetState() {
        _state.value = State.Idle
    }

    /**
     * Update a profile.
     *
     * @param pin The profile PIN, passed along with the update.
     * @param verificationToken Token from a previous verification.
     */
    fun updateProfile(
        profileId: String,
        name: String,
        isKidMode: Boolean,
        profileImageId: Int? = null,
        verificationToken: String? = null,
        pin: String? = null
    ) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // The pin goes to update as its own argument, not inside ProfileRequest; a null
                // profileImageId or verificationToken is passed through unchanged.
                val profile = withContext(ioDispatcher) {
                    profileApi.update(
                        profileId,
                        ProfileRequest(
                            name = name,
                            profileImageId = profileImageId,
                            isKidMode = isKidMode,
                            verificationToken = verificationToken
                        ),
                        pin
                    )
                }
                _state.value = State.Success(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProfileNotAccessibleException) {
                // Caught before HttpException, so the client's not-accessible signal leads back to
                // verification instead of an error message.
                _state.value = State.VerificationRequired
            } catch (e: HttpException) {
                // Reading the body can throw, so it is wrapped; a body such as {"errors":["Name
                // taken"]} yields "Name taken", and any other shape falls back to the exception
                // message.
                val errorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val firstError = runCatching {
                    errorBody?.let { JSONObject(it).getJSONArray("errors").getString(0) }
                }.getOrNull()
                _state.value = State.Error(firstError ?: e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Enable kids mode on a PIN-protected profile the user is locked out of.
     *
     * Resets the PIN with the verification token first, then updates the profile with kids mode on.
     */
    fun enableKidsModeOnLockedProfile(profileId: String, verificationToken: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // Both calls run in order in one IO block: if the reset throws, the update never
                // runs, and the block's value is the profile returned by update.
                val profile = withContext(ioDispatcher) {
                    // Passes null as the second argument, alongside the verification token.
                    profileApi.resetPin(profileId, null, verificationToken)

                    profileApi.update(
                        profileId,
                        ProfileRequest(isKidMode = true)
                    )
                }
                _state.value = State.Success(profile)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Same first-error extraction as updateProfile; a missing body or missing "errors"
                // array falls back to e.message.
                val errorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val firstError = runCatching {
                    errorBody?.let { JSONObject(it).getJSONArray("errors").getString(0) }
                }.getOrNull()
                _state.value = State.Error(firstError ?: e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Delete a profile.
     *
     * @param pin The profile PIN, passed along with the request.
     * @param verificationToken Token from a previous verification.
     */
    fun deleteProfile(profileId: String, verificationToken: String, pin: String? = null) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                withContext(ioDispatcher) {
                    // The delete result is not used, so Success carries a null profile.
                    profileApi.delete(profileId, verificationToken, pin)
                }
                _state.value = State.Success()
            } catch (e: CancellationException) {
                throw e
            } catch (e: ProfileNotAccessibleException) {
                _state.value = State.VerificationRequired
            } catch (e: HttpException) {
                val errorBody = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val firstError = runCatching {
                    // A null body becomes an empty string, which JSONObject rejects; runCatching
                    // turns that into null, so the message falls back to e.message.
                    JSONObject(errorBody ?: "").getJSONArray("errors").getString(0)
                }.getOrNull()
                _state.value = State.Error(firstError ?: e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }
}
