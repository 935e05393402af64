package tv.vhx.api.models.video.comment

import tv.vhx.VHXApplication

/** The signed-in user wrote this comment. */
fun LiveComment.getPostedByAuthenticatedUser(): Boolean =
    !wasDeleted && VHXApplication.preferences.userId?.let { it == userId } == true

/** The user has blocked this comment's author. */
fun LiveComment.isUserBlocked(): Boolean = userId in VHXApplication.preferences.blockedCommentUserIds
