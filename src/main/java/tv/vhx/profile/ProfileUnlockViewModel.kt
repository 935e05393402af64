/*
 * Drives a profile-unlock screen by publishing every outcome as one State value that the UI reads
 * from state. unlock sends the PIN straight to the switch call. The other two flows each take two
 * steps. First, issueVerificationCode or challengeForPin starts fetching a salt in the background.
 * Then verifyEmailCode or verifyPinCode waits for that salt, hashes it with the user's input and
 * sends the hash as a token. Each verify call must follow its matching issue or challenge call, or
 * it ends in Error(null).
 */
package tv.vhx.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import tv.vhx.VHXApplication
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.sha256Hex
import tv.vhx.util.Branded

class ProfileUnlockViewModel(
    private val profileApi: ProfileApiClient
) : ViewModel() {

    /**
     * A no-argument constructor lets the default ViewModel factory create this class; the client
     * is scoped to the branded site and the stored user.
     */
    constructor() : this(
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString())
            .profileApi(VHXApplication.preferences.userIdOrNone)
    )

    sealed class State {
        object Idle : State()
        object Loading : State()
        object Success : State()
        object WrongPin : State()
        object WrongCode : State()
        data class EmailVerified(val verificationToken: String) : State()
        data class Error(val message: String?) : State()
    }

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * Each holds the latest salt fetch. It is null until its start method runs and is replaced on
     * every later call; a finished fetch yields null when the request failed.
     */
    private var verificationSaltDeferred: Deferred<String?>? = null
    private var pinVerificationSaltDeferred: Deferred<String?>? = null

    /** Switches to the profile using the given PIN. */
    fun unlock(profileId: String, pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                profileApi.switch(profileId, ProfileRequest(pin = pin))
                _state.value = State.Success
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Both 401 and 403 count as a wrong PIN here; any other HTTP status shows its
                // message.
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

    /** Requests a verification code and keeps the returned salt, or null on failure. */
    fun issueVerificationCode() {
        verificationSaltDeferred = viewModelScope.async {
            runCatching { profileApi.issueVerificationCode().salt }.getOrNull()
        }
    }

    /** Verifies the entered code against the salt. On success moves to EmailVerified state. */
    fun verifyEmailCode(code: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            // Suspends until the salt request finishes; if issueVerificationCode was never called,
            // the safe call makes salt null.
            val salt = verificationSaltDeferred?.await()
            if (salt == null) {
                _state.value = State.Error(null)
                return@launch
            }
            // Salt and input are joined before hashing, so salt "ab" with code "12" hashes "ab12".
            val token = sha256Hex(salt + code)
            try {
                profileApi.verifyVerificationToken(token)
                _state.value = State.EmailVerified(verificationToken = token)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Only 401 means a wrong code in this flow; a 403 falls through to Error.
                _state.value = if (e.code() == 401) State.WrongCode else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /** Requests a PIN challenge and keeps the returned salt, or null on failure. */
    fun challengeForPin() {
        pinVerificationSaltDeferred = viewModelScope.async {
            runCatching { profileApi.challengeWithPin().salt }.getOrNull()
        }
    }

    /** Verifies the PIN challenge. On success moves to EmailVerified state with the verification token. */
    fun verifyPinCode(pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            // Uses the PIN challenge's own deferred, so an email-code fetch never supplies this
            // salt.
            val salt = pinVerificationSaltDeferred?.await()
            if (salt == null) {
                _state.value = State.Error(null)
                return@launch
            }
            val token = sha256Hex(salt + pin)
            try {
                profileApi.verifyVerificationToken(token)
                _state.value = State.EmailVerified(verificationToken = token)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 401 here is reported as WrongPin rather than WrongCode, and the token is only
                // published on success.
                _state.value = if (e.code() == 401) State.WrongPin else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Lets the UI clear a shown result so the same outcome can be reported again.
     */
    fun resetState() {
        _state.value = State.Idle
    }
}
