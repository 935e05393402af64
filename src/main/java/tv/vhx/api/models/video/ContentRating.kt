package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import java.util.Date

/** A content rating of a video ("PG-13", "TV-MA"...); age-restricted ones need the viewer's age. */
data class ContentRating(
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("country") val country: String? = null,
    @SerializedName("age_restricted") val ageRestricted: Boolean = false
)

/** When a video was released, in a country. */
data class ReleaseDate(
    @SerializedName("date") val date: Date? = null,
    @SerializedName("country") val country: String? = null
)
