/*
 * Gson model of the credentials for a live event's engagement room. Every field defaults to an
 * empty string or an empty nested object, so keys missing from the JSON fall back to these
 * defaults.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName

/** The credentials of a live event's engagement room (chat, Q&A, polls) and its Firebase app. */
data class LiveEngagementAuthResponse(
    @SerializedName("room_id") val roomId: String = "",
    @SerializedName("room_hash") val roomHash: String = "",
    @SerializedName("user") val liveEngagementUser: LiveEngagementUser = LiveEngagementUser(),
    @SerializedName("firebase") val firebase: Firebase = Firebase()
) {
    /**
     * Pairs the Firebase token with the settings of the Firebase app it belongs to.
     */
    data class Firebase(
        @SerializedName("jwt") val jwt: String = "",
        @SerializedName("config") val liveEngagementConfig: Config = Config()
    )

    data class Config(
        @SerializedName("android_app_id") val androidAppId: String = "",
        @SerializedName("api_key") val apiKey: String = "",
        @SerializedName("database_url") val databaseUrl: String = ""
    )
}
