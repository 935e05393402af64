/*
 * Fixed set of reactions, each pairing a wire value with its emoji glyph.
 */
package tv.vhx.api.models.video.comment

enum class ReactionType(
    val value: String,
    val glyph: String
) {
    LOVE("love", "❤️"),
    LAUGH("laugh", "😂"),
    CLAP("clap", "👏"),
    FIRE("fire", "🔥"),
    PRAY("pray", "🙏"),
    SURPRISE("surprise", "😮");

    companion object {
        /**
         * Matches on value only, so null or an unknown string gives null.
         */
        fun fromValue(value: String?): ReactionType? {
            return entries.find { it.value == value }
        }
    }
}
