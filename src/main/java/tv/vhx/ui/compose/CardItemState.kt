package tv.vhx.ui.compose

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.ThumbnailType

/** What a card of a category row shows. */
data class CardItemState(
    val id: Long,
    val title: String,
    val imageUrl: String,
    val format: ThumbnailType,
    val locked: Boolean,
    /** The item the card opens. */
    val item: Item? = null,
)
