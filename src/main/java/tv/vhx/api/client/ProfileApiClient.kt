/*
 * Declares suspend-function operations for listing, creating, editing, switching and deleting user
 * profiles, along with PIN and verification-code steps.
 */
package tv.vhx.api.client

import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.api.models.profile.ProfilesResponse
import tv.vhx.api.models.profile.UserProfile
import tv.vhx.api.models.profile.VerificationCodeResponse

interface ProfileApiClient {
    suspend fun getAll(): ProfilesResponse
    suspend fun create(body: ProfileRequest): UserProfile
    /**
     * The pin is optional and defaults to null.
     */
    suspend fun update(profileId: String, body: ProfileRequest, pin: String? = null): UserProfile
    /**
     * Switching returns an OAuthToken, so the caller gets fresh credentials for the chosen
     * profile; the body defaults to an empty ProfileRequest.
     */
    suspend fun switch(profileId: String, body: ProfileRequest = ProfileRequest()): OAuthToken
    suspend fun getProfilePictures(): List<ProfilePicture>
    /**
     * Deleting a profile needs a verificationToken, and the pin is optional.
     */
    suspend fun delete(profileId: String, verificationToken: String, pin: String? = null)
    suspend fun challengeWithPin(): VerificationCodeResponse
    suspend fun issueVerificationCode(): VerificationCodeResponse
    suspend fun verifyVerificationToken(verificationToken: String)
    suspend fun resetPin(profileIndex: String, pin: String?, verificationToken: String): UserProfile
    /**
     * Reads a boolean setting, and the update below needs a verificationToken to change it.
     */
    suspend fun askVerificationForNewProfile(): Boolean
    suspend fun updateAskVerificationForNewProfile(value: Boolean, verificationToken: String)
}
