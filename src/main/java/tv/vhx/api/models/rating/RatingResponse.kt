package tv.vhx.api.models.rating

import com.google.gson.annotations.SerializedName

/** The viewer's rating of an item; no rating when [rating] is null. */
data class RatingResponse(@SerializedName("rating") val rating: String? = null) {
    val ratingType: RatingType? get() = RatingType.fromApiValue(rating)
}
