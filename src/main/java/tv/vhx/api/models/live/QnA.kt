package tv.vhx.api.models.live

/** A Q&A session of a live event: its questions by key and the pinned one. */
data class QnA(
    val id: String? = null,
    val title: String? = null,
    val state: String? = null,
    val pinnedQuestionId: String? = null,
    val questions: Map<String, Question>? = null
)
