package tv.vhx.api.models.live

/** Q&A settings of a live event room: moderated questions wait for approval. */
data class QnASettings(val isQnaModerated: Boolean? = false)
