/*
 * Room row for an owned product. It is built from a PurchasedProduct by from and read back by
 * purchaseInfo(), and it is exposed to the player library as an Item whose extra members are
 * derived rather than stored.
 */
package tv.vhx.api.models.purchase

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.api.models.ModelConverters
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct

/** A product the user owns, as stored on the device (table purchases). */
@Entity(tableName = "purchases")
@TypeConverters(ModelConverters::class)
data class Purchase(
    @PrimaryKey @ColumnInfo(name = "productId") var productId: Long = 0,
    @ColumnInfo(name = "title") override var title: String? = null,
    @ColumnInfo(name = "description") override var description: String? = null,
    @ColumnInfo(name = "thumbnails") override var thumbnails: Thumbnails? = null,
    @ColumnInfo(name = "siteId") override var siteId: Long? = null,
    @ColumnInfo(name = "purchaseType") var purchaseType: PurchaseInfo.PurchaseType? = null,
    @ColumnInfo(name = "purchasedAt") var purchasedAt: Date? = null,
    @ColumnInfo(name = "expiresAt") var expiresAt: Date? = null
) : Item {
    /**
     * The Item members with no column of their own come from the stored fields. The id is the
     * productId, and both timestamps report purchasedAt because a row keeps no separate creation
     * or update time.
     */
    override val id: Long get() = productId
    override val createdAt: Date? get() = purchasedAt
    override val updatedAt: Date? get() = purchasedAt
    override val pageUrl: String? get() = null
    override val playbackFeatures: List<String>? get() = null

    /**
     * Same rule as PurchaseInfo.isExpired: only a set expiresAt that is already past counts.
     */
    val isExpired: Boolean get() = expiresAt?.before(Date()) == true

    companion object {
        /**
         * The purchase's rentalPeriod is not copied. A PurchaseInfo rebuilt from this row
         * therefore has no rental period, and getRentalDisclaimerText falls back to the product's
         * own rentalPeriod.
         */
        fun from(product: PurchasedProduct) = Purchase(
            product.id, product.title, product.description, product.thumbnails, product.siteId,
            product.purchaseInfo.purchaseType, product.purchaseInfo.purchasedAt, product.purchaseInfo.expiresAt
        )
    }
}
