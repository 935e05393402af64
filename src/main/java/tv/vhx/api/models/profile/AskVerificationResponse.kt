/*
 * Gson body holding one flag that says whether a new profile must be verified; @Keep keeps the
 * class from being stripped for reflection.
 */
package tv.vhx.api.models.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class AskVerificationResponse(
    @SerializedName("ask_verification_for_new_profile") val askVerificationForNewProfile: Boolean = false
)
