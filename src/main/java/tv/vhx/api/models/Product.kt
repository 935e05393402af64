package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** The app's product: the site whose catalogue the app shows. */
data class Product(
    @SerializedName("id") val id: Long,
    @SerializedName("site_id") val siteId: Long,
    @SerializedName("name") val name: String? = null
)
