package tv.vhx.api.models.rating

/** A viewer's rating of an item; [apiValue] is its value in the ratings API. */
enum class RatingType(val apiValue: String) {
    LIKE("like"),
    DISLIKE("dislike");

    companion object {
        fun fromApiValue(value: String?): RatingType? = entries.find { it.apiValue == value }
    }
}
