package tv.vhx.api.models.profile

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Type

/**
 * The class-level adapter means Gson writes this type only through Serializer, so the field
 * annotations don't decide the output; removePin never appears as its own key.
 */
@JsonAdapter(ProfileRequest.Serializer::class)
data class ProfileRequest(
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("profile_image_id")
    val profileImageId: Int? = null,
    @SerializedName("child_mode")
    val isKidMode: Boolean? = null,
    /** Set to a new PIN string to set/change, or null to leave unchanged. */
    @SerializedName("pin")
    val pin: String? = null,
    /** When true the serializer emits `"pin": null` in the JSON to remove the PIN. */
    val removePin: Boolean = false,
    @SerializedName("verification_token")
    val verificationToken: String? = null,
) {
    /**
     * Only serializes non-null fields so callers can do partial updates.
     * When [removePin] is true, emits `"pin": null` to remove the PIN from the profile.
     */
    class Serializer : JsonSerializer<ProfileRequest> {
        override fun serialize(
            src: ProfileRequest,
            typeOfSrc: Type,
            context: JsonSerializationContext,
        ): JsonElement {
            val obj = JsonObject()
            src.name?.let { obj.addProperty("name", it) }
            src.profileImageId?.let { obj.addProperty("profile_image_id", it) }
            src.isKidMode?.let { obj.addProperty("child_mode", it) }
            when {
                // removePin is checked first, so it wins over a non-null pin when both are set.
                src.removePin -> obj.add("pin", JsonNull.INSTANCE)
                src.pin != null -> obj.addProperty("pin", src.pin)
                // else: omit field (leave PIN unchanged)
            }
            // The token is sent whenever present, independent of which other fields change.
            src.verificationToken?.let { obj.addProperty("verification_token", it) }
            return obj
        }
    }
}
