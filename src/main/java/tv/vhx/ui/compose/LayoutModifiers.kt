package tv.vhx.ui.compose

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.collection.isSmallThumbSize

/** How a collection's row lays out its cards: featured or not, small or not, and the cards' shape. */
data class LayoutModifiers(val isFeatured: Boolean, val isSmallSize: Boolean, val thumbnailType: ThumbnailType) {
    constructor(collection: Collection) : this(collection.isFeatured, collection.isSmallThumbSize, collection.getThumbnailTypeOrDefault())

    /** The size of one card. */
    val cardSize: DpSize
        get() {
            val scale = if (isSmallSize) 0.7f else 1f
            val size = when {
                isFeatured -> DpSize(640.dp, 240.dp)
                thumbnailType == ThumbnailType.SQUARE -> DpSize(160.dp, 160.dp)
                thumbnailType == ThumbnailType.DEFAULT -> DpSize(224.dp, 126.dp)
                else -> DpSize(140.dp, 210.dp)
            }
            return if (isFeatured) size else DpSize(size.width * scale, size.height * scale)
        }

    /** Padding of a card's text inside the card. */
    fun padding(): PaddingValues = if (isFeatured) PaddingValues(32.dp) else PaddingValues(8.dp)
}
