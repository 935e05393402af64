/*
 * Request body carrying a required ask-verification flag with its required verification token,
 * both always serialized.
 */
package tv.vhx.api.models.profile

import com.google.gson.annotations.SerializedName

data class UpdateAskVerificationRequest(
    @SerializedName("ask_verification_for_new_profile")
    val askVerificationForNewProfile: Boolean,
    @SerializedName("verification_token")
    val verificationToken: String,
)
