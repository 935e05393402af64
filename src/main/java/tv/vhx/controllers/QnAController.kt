package tv.vhx.controllers

import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.Question

/** The questions of the live event's open Q&A session: the pinned one first, then the most voted, then the newest. */
class QnAController {

    suspend fun loadQuestions(): List<Question>? = LiveEngagementFirebaseProvider.FireBaseQnA.getQnAQuestions()
        ?.sortedWith(compareByDescending<Question> { it.isPinnedQuestion == true }
            .thenByDescending { it.thumbsUp ?: 0 }.thenByDescending { it.createdAt ?: 0 })
}
