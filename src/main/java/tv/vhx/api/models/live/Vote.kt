package tv.vhx.api.models.live

/** A user's vote on a Q&A question. */
data class Vote(val userId: String? = null)
