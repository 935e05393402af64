/*
 * Models a live Q&A question that is stored in Firebase and shown in the live comments list. The
 * three fields marked @Exclude are left out of Firebase writes and carry only display state: pin
 * status, the viewer's vote and the vote count. The companion's converter is the single route from
 * a Question to a QnAComment row for LiveCommentsPagingAdapter.
 */
package tv.vhx.api.models.live

import com.google.firebase.database.Exclude
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link
import tv.vhx.api.models.video.comment.CommentEmbedded
import tv.vhx.api.models.video.comment.CommentLinks
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.comment.LiveCommentsPagingAdapter
import tv.vhx.util.Branded

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor; a new
 * question starts in state "asked" with createdAt set to the current epoch milliseconds.
 */
data class Question(
        val id: String? = null,
        val text: String? = null,
        val state: String? = "asked",
        val user: LiveEngagementUser? = null,
        val anonymous: Boolean? = false,
        val isQnaModerated: Boolean? = false,
        val createdAt: Long? = Date().time,
        val votes: Map<String, Vote>? = null,
        @Exclude // don't save to Firebase
        val isPinnedQuestion: Boolean? = false,
        @Exclude // don't save to Firebase
        val userVoted: Boolean? = null,
        @Exclude // don't save to Firebase
        val thumbsUp: Long? = null
) {

    companion object {
        /**
         * Returns null for a null question, although the date and name below are still computed
         * first.
         */
        fun toQuestionComment(question: Question?): LiveCommentsPagingAdapter.CommentItem.QnAComment? {
            val createdAt = question?.createdAt?.let { date -> Date(date) } ?: Date()
            val hasDisplayName = (question?.user?.displayName?.isNotEmpty() == true)
            // An empty or missing display name is replaced by the localized anonymous label; the
            // anonymous flag does not change the name here, it only blanks the avatar further
            // down.
            val displayName = if (hasDisplayName) question?.user?.displayName else VHXApplication.context.getString(R.string.item_details_tabs_anonymous_text)
            if (question == null) return null
            // The live comment gets empty links, zeroed counters, the current time as its second
            // date and Branded.siteId, and it is never marked blocked.
            return LiveCommentsPagingAdapter.CommentItem.QnAComment(
                    comment = LiveComment(
                            CommentLinks(
                                    permissions = Link(""),
                                    delete = Link("")
                            ),
                            0L,
                            CommentEmbedded(
                                    Customer(question.user?.id, null, displayName, ""),
                                    null
                            ),
                            0,
                            question.text ?: "",
                            0,
                            createdAt,
                            Date(),
                            "",
                            Branded.siteId,
                            question.thumbsUp,
                            question.userVoted,
                            if (question.anonymous == true) "" else question.user?.avatarUrl,
                            question.id,
                            isPinned = question.isPinnedQuestion == true
                    ),
                    isBlocked = false
            )
        }
    }
}
