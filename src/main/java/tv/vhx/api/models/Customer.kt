package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail

/** A customer (user) of the site. */
data class Customer(
    @SerializedName("id") var id: String = "",
    @SerializedName("email") var email: String? = null,
    @SerializedName("name") var userName: String = "",
    @SerializedName("thumbnail") var avatar: Thumbnail = Thumbnail(),
    @SerializedName("subscriptions") var subscriptions: List<Subscription>? = null
) {
    /** A subscription of the customer to a product of a site. */
    data class Subscription(
        @SerializedName("product_id") var productId: Long = 0,
        @SerializedName("status") var status: String? = null,
        @SerializedName("platform") var platform: String? = null
    ) {
        val isActive: Boolean get() = status == "active" || status == "enabled"
    }

    fun hasSubscriptionFor(productId: Long): Boolean = subscriptions?.any { it.productId == productId && it.isActive } == true

    /** A customer known only by id, name and the URL of their picture. */
    constructor(id: String?, email: String?, userName: String?, avatarUrl: String) :
        this(id.orEmpty(), email, userName.orEmpty(), Thumbnail(avatarUrl))
}
