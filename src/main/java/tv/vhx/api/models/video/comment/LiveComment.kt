/*
 * Models a comment read from the API by Gson and shows it as a player Item, with the user name as
 * its title and the comment text as its description. The user ID, name, avatar and reply list come
 * from the embedded block. To send it between Android components, the comment is written into a
 * Parcel as its JSON text, and CREATOR parses that text back with Gson.
 */
package tv.vhx.api.models.video.comment

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import tv.vhx.api.models.JSONModel
import java.util.Date

data class LiveComment(
    @SerializedName("_links")
    var links: CommentLinks,

    @SerializedName("id")
    override val id: Long,

    @SerializedName("_embedded")
    private val embedded: CommentEmbedded,

    @SerializedName("video_id")
    val videoId: Int,

    @SerializedName("content")
    var content: String,

    @SerializedName("comments_count")
    var numberOfReplies: Int,

    @SerializedName("created_at")
    override val createdAt: Date,

    @SerializedName("updated_at")
    override val updatedAt: Date,

    @SerializedName("page_url")
    override val pageUrl: String?,

    @SerializedName("site_id")
    override val siteId: Long?,

    val thumbsUp: Long? = 0,
    val userVoted: Boolean? = false,
    val avatarUrl: String? = null,
    val key: String? = null,

    val showSeparator: Boolean = false,
    val isPinned: Boolean = false,
    val isCreator: Boolean = false
) : JSONModel(), Item, Parcelable {
    override val title: String? get() = userName

    override val description: String? get() = content

    override val playbackFeatures: List<String>? = null

    override val thumbnails: Thumbnails?
        get() = null

    // Deleted comments are reported with a user ID of "0"
    val wasDeleted: Boolean
        get() = userId == "0"

    val userId: String
        get() = embedded.customer.id

    val userName: String
        get() = embedded.customer.userName

    val avatar: Thumbnail
        get() = embedded.customer.avatar

    /**
     * When the embedded block has no comments list, this gives an empty list rather than null.
     */
    val replies: List<LiveComment>
        get() = embedded.comments ?: emptyList()

    /**
     * The JSON text is stored as a byte count followed by the bytes, and createFromParcel reads
     * them back in that same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        val jsonString = this.toJsonFormat()
        val bytes = jsonString.toByteArray()
        // The count comes first so the reader can size its array exactly, because readByteArray
        // needs an array as long as the stored one.
        parcel.writeInt(bytes.size)
        parcel.writeByteArray(bytes)
    }

    override fun describeContents() = 0

    /**
     * Only id, key, content, reply count, thumbs-up and user name are compared, so comments that
     * differ only in, say, isPinned or userVoted are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LiveComment

        if (id != other.id) return false
        if (key != other.key) return false
        if (content != other.content) return false
        if (numberOfReplies != other.numberOfReplies) return false
        if (thumbsUp != other.thumbsUp) return false
        if (userName != other.userName) return false

        return true
    }

    /**
     * Mixes the same six fields that equals compares, so equal comments get equal hashes; a null
     * key or thumbsUp adds 0.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (key?.hashCode() ?: 0)
        result = 31 * result + content.hashCode()
        result = 31 * result + numberOfReplies
        result = 31 * result + (thumbsUp?.hashCode() ?: 0)
        result = 31 * result + userName.hashCode()
        return result
    }

    companion object CREATOR : Parcelable.Creator<LiveComment> {

        /**
         * Rebuilds the comment by reading the byte count, then the bytes, then decoding them as
         * text and parsing that text with Gson.
         */
        override fun createFromParcel(parcel: Parcel): LiveComment {
            val byteArray = ByteArray(parcel.readInt())
            parcel.readByteArray(byteArray)
            val string = String(byteArray)
            return Gson().fromJson(string, LiveComment::class.java)
        }

        override fun newArray(size: Int): Array<LiveComment?> {
            return arrayOfNulls(size)
        }
    }
}
