package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail

/** A customer (user) of the site. */
data class Customer(
    @SerializedName("id") var id: String = "",
    @SerializedName("email") var email: String? = null,
    @SerializedName("name") var userName: String = "",
    @SerializedName("thumbnail") var avatar: Thumbnail = Thumbnail()
) {
    /** A customer known only by id, name and the URL of their picture. */
    constructor(id: String?, email: String?, userName: String?, avatarUrl: String) :
        this(id.orEmpty(), email, userName.orEmpty(), Thumbnail(avatarUrl))
}
