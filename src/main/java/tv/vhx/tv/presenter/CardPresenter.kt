/*
 * A Leanback presenter that sizes an ImageCardView by thumbnail type once per view holder, then
 * binds a card's title and thumbnail through Glide. Rows hand it either a CardItem.Item or the
 * Placeholder object. Anything without an item binds a null title and a null image load, so the
 * theme's placeholder drawable shows. One presenter exists per Config and is shared through
 * getInstance.
 */
package tv.vhx.tv.presenter

import android.view.ViewGroup
import androidx.leanback.widget.ImageCardView
import androidx.leanback.widget.Presenter
import com.bumptech.glide.Glide
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.ui.theme.ThemeManager
import com.valrebex.player.ott.models.Item as OttItem

/** Draws a TV card: the item's picture (shaped by the thumbnail type) and title; a placeholder while loading. */
class CardPresenter private constructor(private val config: Config) : Presenter() {

    /**
     * A data class, so equal configs map to the same shared presenter. A null thumbnailType is
     * allowed and gets the landscape size.
     */
    data class Config(val thumbnailType: ThumbnailType? = ThumbnailType.DEFAULT)

    sealed class CardItem {
        data class Item(val itemContext: ItemContext<OttItem>) : CardItem()
        object Placeholder : CardItem()
    }

    /**
     * Both vertical types use the portrait size and the featured vertical thumbnail.
     */
    private val vertical get() = config.thumbnailType == ThumbnailType.VERTICAL || config.thumbnailType == ThumbnailType.VERTICAL_FEATURED

    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val card = ImageCardView(parent.context).apply { isFocusable = true; isFocusableInTouchMode = true }
        val density = parent.resources.displayMetrics.density
        // Sizes are in dp and are turned into pixels by density. On a 2.0 screen, a landscape card
        // is 480 by 270 pixels.
        val (width, height) = when {
            vertical -> 150 to 225
            config.thumbnailType == ThumbnailType.SQUARE -> 170 to 170
            else -> 240 to 135
        }
        card.setMainImageDimensions((width * density).toInt(), (height * density).toInt())
        return ViewHolder(card)
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, item: Any?) {
        val card = viewHolder.view as ImageCardView
        val content = (item as? CardItem.Item)?.itemContext?.item
        card.titleText = content?.title
        val url = content?.let { if (vertical) it.getFeaturedVerticalThumbnailOrBlank() else it.getListThumbnailOrBlank() }
        // A blank URL becomes null, so Glide shows the placeholder rather than loading an empty
        // address. The application context ties the request to the application's lifecycle.
        Glide.with(card.context.applicationContext).load(url?.takeIf { it.isNotBlank() })
            .placeholder(ThemeManager.getPlaceholderDrawable(card.context)).into(card.mainImageView)
    }

    /**
     * Drops the image when the card is recycled, so a reused card does not show the previous
     * picture.
     */
    override fun onUnbindViewHolder(viewHolder: ViewHolder) {
        (viewHolder.view as ImageCardView).mainImage = null
    }

    companion object {
        /**
         * Gains one entry per distinct Config and is never cleared.
         */
        private val instances = mutableMapOf<Config, CardPresenter>()

        fun getInstance(config: Config = Config()): CardPresenter = instances.getOrPut(config) { CardPresenter(config) }
    }
}
