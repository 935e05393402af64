package tv.vhx.api.models.live

/** The viewer's answer to a poll: the poll and the id of the chosen option. */
data class PollAnswer(
    val pollId: String? = null,
    val id: String? = null,
    val options: List<Option>? = null
) {
    data class Option(
        val id: String? = null,
        val optionText: String? = null,
        val votes: Set<Vote?>? = null
    ) {
        data class Vote(val userId: String? = null, val selectedAt: String? = null)
    }
}
