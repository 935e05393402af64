/*
 * Parses a response that holds exactly one salt string.
 */
package tv.vhx.api.models.profile

import com.google.gson.annotations.SerializedName

data class VerificationCodeResponse(
    @SerializedName("salt")
    val salt: String,
)
