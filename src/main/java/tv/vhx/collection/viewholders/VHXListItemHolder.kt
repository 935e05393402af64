/*
 * Binds one row of an item list. Title, description and subtitle are chosen by the item's kind, a
 * progress bar shows for a partly watched video, and the 16:9 thumbnail is loaded. Row and options
 * taps go to the optional onAction as ListItemAction values.
 */
package tv.vhx.collection.viewholders

import android.view.View
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.databinding.CollectionItemLayoutBinding
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.ImageHelper

/** A row of an item list (collection_item_layout): thumbnail, title, subtitle, watch progress and options button. */
class VHXListItemHolder(view: View, private val onAction: ((ListItemAction) -> Unit)? = null) : RecyclerView.ViewHolder(view) {

    sealed class ListItemAction {
        class Selected(val itemContext: ItemContext<*>, val view: View) : ListItemAction()
        class OptionsSelected(val itemContext: ItemContext<*>) : ListItemAction()
    }

    private val binding = CollectionItemLayoutBinding.bind(view)

    fun bind(itemContext: ItemContext<*>) = with(binding) {
        val item = itemContext.item
        itemTitle.text = item.title
        // A video's short description is used first; if it is null, or the item is not a video,
        // the plain description is used.
        itemDescription.text = (item as? Video)?.shortDescription ?: item.description
        // A video shows its formatted duration, a collection its item count as a plural, and any
        // other item nothing.
        itemSubtitle.text = when (item) {
            is Video -> item.duration.formatted
            is Collection -> root.resources.getQuantityString(R.plurals.collection_items_count, item.itemsCount, item.itemsCount)
            else -> null
        }
        val playState = (item as? Video)?.playState
        // The bar is visible only once playback has started and the duration is above zero.
        collectionItemProgress.isVisible = playState != null && playState.timeCode > 0 && playState.duration > 0
        // Gives the percent watched: timeCode 30 of duration 120 gives 25. A zero duration skips
        // this, so the division never divides by zero.
        if (playState != null && playState.duration > 0) collectionItemProgress.progress = (playState.timeCode * 100 / playState.duration).toInt()
        ImageHelper.load(itemThumb, item.thumbnails?.aspectRatio16by9?.medium)
        // Listeners are reset on each bind so a recycled row reports the item it now shows. With
        // no onAction, taps do nothing.
        root.setOnClickListener { onAction?.invoke(ListItemAction.Selected(itemContext, root)) }
        collectionItemOptions.setOnClickListener { onAction?.invoke(ListItemAction.OptionsSelected(itemContext)) }
    }
}
