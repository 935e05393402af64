package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

/** The comments of a video liked by the site's admins, with the avatars of those admins. */
data class AdminLikesResponse(
    @SerializedName("items") val items: List<Item> = emptyList()
) {
    data class Item(
        @SerializedName("comment_id") val commentId: Long,
        @SerializedName("admin_like_avatar_urls") val adminLikeAvatarUrls: List<Avatar> = emptyList()
    )

    data class Avatar(@SerializedName("avatar_url") val avatarUrl: String?)
}
