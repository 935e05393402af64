/*
 * Shows each featured row as a horizontal, page-snapping carousel and wires its cells to selection
 * and preview playback. The outer adapter creates one AutoScrollableRecyclerView per row, binds
 * row data through the shared ViewHolder base and gives each row an ItemsAdapter built for the
 * row's view type. The inner adapter turns the row's cells into item contexts. It starts a cell's
 * preview when the cell is attached to the window and pauses it when the cell is detached.
 */
package tv.vhx.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.BrowseFeaturedItemBinding
import tv.vhx.ui.item.ItemContext

/**
 * The featured rows: each a carousel of full-width cells that scrolls on by itself and plays the
 * shown cell's preview. [onItemSelected] gets the item and whether to start watching right away.
 */
class FeaturedCategoryRowAdapter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val onItemSelected: (ItemContext<Item>, Boolean) -> Unit
) : AbstractCategoryRowAdapter<FeaturedCategoryRowAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val list = AutoScrollableRecyclerView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false)
            // Snapping makes each swipe stop with one cell filling the row.
            PagerSnapHelper().attachToRecyclerView(this)
        }
        return ViewHolder(list, ItemsAdapter(viewType, onItemSelected))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // A position with no loaded row is left unbound.
        getItem(position)?.let { holder.bind(it, lifecycleScope) }
    }

    class ViewHolder(list: AutoScrollableRecyclerView, override val rowItemsAdapter: ItemsAdapter) : AbstractCategoryRowAdapter.ViewHolder(list) {
        init {
            list.adapter = rowItemsAdapter
            // Auto scrolling is allowed only while the carousel has more than one cell.
            list.setCanScrollProvider { rowItemsAdapter.itemCount > 1 }
            // The row is empty when the list is attached: the auto scroll starts once its items are in.
            rowItemsAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = list.rescheduleAutoScroll()
            })
        }
    }

    class ItemsAdapter(
        layoutModifiers: Int,
        private val onItemSelected: (ItemContext<Item>, Boolean) -> Unit
    ) : RowItemsAdapter(layoutModifiers) {

        /**
         * Maps a cell to what opening it leads to: a see-more cell opens its collection, while a
         * placeholder or a position out of range yields null.
         */
        private fun contextAt(position: Int): ItemContext<Item>? = when (val item = currentList.getOrNull(position)) {
            is BrowseRowItem.RowItem -> item.itemContext
            is BrowseRowItem.ExtraRowItem -> item.fileContext
            is BrowseRowItem.SeeMoreRowItem -> ItemContext(item.collection)
            BrowseRowItem.Placeholder, null -> null
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClearableItemViewHolder {
            // The context is looked up by position at tap time, so a recycled holder opens the
            // cell it shows now; a tap on a placeholder does nothing.
            val open = { position: Int, watchNow: Boolean -> contextAt(position)?.let { onItemSelected(it, watchNow) } ?: Unit }
            return FeaturedCategoryRowItemViewHolder(
                BrowseFeaturedItemBinding.inflate(LayoutInflater.from(parent.context), parent, false),
                categoryItemViewType,
                onActionListener = open,
                onScheduleEvent = { open(it, false) },
                onWatchTrailer = { open(it, false) },
            )
        }

        override fun onBindViewHolder(holder: ClearableItemViewHolder, position: Int) {
            (holder as FeaturedCategoryRowItemViewHolder).bind(contextAt(position))
        }

        /**
         * Attachment to the window, not binding, starts the preview, so only cells placed in the
         * window play.
         */
        override fun onViewAttachedToWindow(holder: ClearableItemViewHolder) {
            (holder as FeaturedCategoryRowItemViewHolder).requestPlayTrailer()
        }

        override fun onViewDetachedFromWindow(holder: ClearableItemViewHolder) {
            (holder as FeaturedCategoryRowItemViewHolder).requestPauseTrailer()
        }
    }

    companion object {
        /** Gives [target] the 2:3 ratio (modifier 1) or a square (2) inside [root]. */
        fun applyFeaturedRatioModifier(root: ConstraintLayout, target: View, modifier: Int) =
            CategoryRowAdapter.applyRatioModifier(root, target, modifier)
    }
}
