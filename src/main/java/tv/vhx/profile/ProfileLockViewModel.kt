/*
 * Drives the profile PIN-lock flows: it fetches a salt from a PIN or email challenge, hashes the
 * salt with the user's input into a verification token, and checks that token with the server. The
 * token is then used to set, reset or remove a PIN, or to change the ask-verification setting.
 * Results are published through state, while the ask-verification value and its loading flag have
 * their own flows. challengeForPin must run before verifyPinCode, and issueVerificationCode before
 * verifyEmailCode; otherwise verification ends in Error(null).
 */
package tv.vhx.profile

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import retrofit2.HttpException

import tv.vhx.VHXApplication
import tv.vhx.api.client.ProfileApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.api.sha256Hex
import tv.vhx.util.Branded

/**
 * Network calls run on ioDispatcher, and state is updated through the shared flows below.
 */
class ProfileLockViewModel(
    private val profileApi: ProfileApiClient,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel() {

    /**
     * A no-argument constructor lets the default ViewModel factory create this class. It builds
     * the client from Branded.siteId and the stored user id.
     */
    constructor() : this(
        VimeoOTTRemoteApiClient
            .SiteRemoteAPIClient(Branded.siteId.toString())
            .profileApi(VHXApplication.preferences.userIdOrNone),
    )

    /**
     * These hold the pending salt requests. Each is null until its challenge is started, and each
     * new challenge replaces the previous one. A finished request yields null if it failed.
     */
    private var pinVerificationSaltDeferred: Deferred<String?>? = null
    private var verificationSaltDeferred: Deferred<String?>? = null

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    private val _askVerificationEnabled = MutableStateFlow<Boolean?>(null)
    val askVerificationEnabled: StateFlow<Boolean?> = _askVerificationEnabled

    private val _isAskVerificationLoading = MutableStateFlow(false)
    val isAskVerificationLoading: StateFlow<Boolean> = _isAskVerificationLoading

    fun challengeForPin() {
        // The request starts right away, so the salt can arrive while the user is still typing.
        // Request errors become null, so a later await gets null instead of an exception.
        pinVerificationSaltDeferred = viewModelScope.async(ioDispatcher) {
            runCatching { profileApi.challengeWithPin().salt }.getOrNull()
        }
    }

    fun verifyPinCode(pin: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // await suspends until the salt arrives. If there is no challenge or the salt
                // request failed, this publishes Error(null) and returns without calling the API.
                val salt = pinVerificationSaltDeferred?.await() ?: run {
                    _state.value = State.Error(null)
                    return@launch
                }
                // The token is the SHA-256 hex of the salt followed by the PIN. For salt "ab" and
                // PIN "1234", the hashed input is "ab1234".
                val token = sha256Hex(salt + pin)
                withContext(ioDispatcher) { profileApi.verifyVerificationToken(token) }
                // The PIN path also reports EmailVerified, which carries the token that setPin,
                // removePin and updateAskVerification take.
                _state.value = State.EmailVerified(verificationToken = token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // A 401 means the server rejected the token, which the UI sees as a wrong PIN. Any
                // other HTTP status becomes Error.
                _state.value = if (e.code() == 401) State.WrongPin else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    fun issueVerificationCode() {
        verificationSaltDeferred = viewModelScope.async(ioDispatcher) {
            runCatching { profileApi.issueVerificationCode().salt }.getOrNull()
        }
    }

    fun verifyEmailCode(code: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // Works the same way as verifyPinCode, but uses the salt from
                // issueVerificationCode and reports a 401 as WrongCode.
                val salt = verificationSaltDeferred?.await() ?: run {
                    _state.value = State.Error(null)
                    return@launch
                }
                val token = sha256Hex(salt + code)
                withContext(ioDispatcher) { profileApi.verifyVerificationToken(token) }
                _state.value = State.EmailVerified(verificationToken = token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                _state.value = if (e.code() == 401) State.WrongCode else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    fun setPin(profileId: String, pin: String, verificationToken: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val updated = withContext(ioDispatcher) {
                    profileApi.resetPin(profileId, pin, verificationToken)
                }
                _state.value = State.PinSet(updated)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    fun disableKidsModeAndSetPin(profileId: String, pin: String, verificationToken: String) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                // The update runs first. The block's value is the profile returned by resetPin,
                // and update's result is discarded. If update throws, resetPin is never called. If
                // resetPin fails after update succeeds, kids mode stays off but the state is
                // Error.
                val updated = withContext(ioDispatcher) {
                    profileApi.update(
                        profileId = profileId,
                        body = ProfileRequest(
                            isKidMode = false,
                            verificationToken = verificationToken,
                        ),
                    )
                    profileApi.resetPin(profileId, pin, verificationToken)
                }
                _state.value = State.PinSet(updated)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    fun removePin(
        profileId: String,
        verificationToken: String,
        alsoDisableAskVerification: Boolean = false,
    ) {
        viewModelScope.launch {
            _state.value = State.Loading
            try {
                val updated = withContext(ioDispatcher) {
                    profileApi.resetPin(profileId, null, verificationToken)
                }
                // A failure to disable ask-verification is ignored. PinRemoved is still published,
                // and the local flag only changes to false on success.
                if (alsoDisableAskVerification) {
                    runCatching {
                        withContext(ioDispatcher) {
                            profileApi.updateAskVerificationForNewProfile(
                                value = false,
                                verificationToken = verificationToken,
                            )
                        }
                    }.onSuccess {
                        _askVerificationEnabled.value = false
                    }
                }
                _state.value = State.PinRemoved(updated)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            }
        }
    }

    /**
     * Failures leave askVerificationEnabled unchanged, so it stays null until a fetch succeeds.
     */
    fun fetchAskVerification() {
        viewModelScope.launch(ioDispatcher) {
            runCatching { profileApi.askVerificationForNewProfile() }
                .onSuccess { _askVerificationEnabled.value = it }
        }
    }

    /**
     * This uses isAskVerificationLoading instead of State.Loading. The local value changes only
     * after the server accepts the update. A 401 maps to VerificationExpired.
     */
    fun updateAskVerification(value: Boolean, verificationToken: String) {
        viewModelScope.launch {
            _isAskVerificationLoading.value = true
            try {
                withContext(ioDispatcher) {
                    profileApi.updateAskVerificationForNewProfile(
                        value = value,
                        verificationToken = verificationToken,
                    )
                }
                _askVerificationEnabled.value = value
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                _state.value = if (e.code() == 401) State.VerificationExpired else State.Error(e.message)
            } catch (e: Exception) {
                _state.value = State.Error(e.message)
            } finally {
                // Runs on every outcome, including cancellation, so the loading flag never stays
                // set.
                _isAskVerificationLoading.value = false
            }
        }
    }

    /**
     * This does not cancel running requests. A request still in flight overwrites Idle when it
     * finishes.
     */
    fun resetState() {
        _state.value = State.Idle
    }

    /**
     * Every call except updateAskVerification sets Loading before its request starts.
     */
    sealed class State {
        object Idle : State()
        object Loading : State()
        object WrongPin : State()
        object WrongCode : State()
        data class Error(val message: String?) : State()
        data class EmailVerified(val verificationToken: String) : State()
        data class PinSet(val updatedProfile: UserProfile) : State()
        data class PinRemoved(val updatedProfile: UserProfile) : State()
        object VerificationExpired : State()
    }
}
