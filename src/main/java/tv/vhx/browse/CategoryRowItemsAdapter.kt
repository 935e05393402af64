/*
 * Feeds one category row's horizontal list. It picks a holder kind from bit flags in the view
 * type, binds each entry with the overlay asset supplied for its position, and reports clicks
 * through onItemSelected with the row's index. Overlays and the row index come from callbacks
 * rather than stored state.
 */
package tv.vhx.browse

import android.view.LayoutInflater
import android.view.ViewGroup
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Overlay
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.BrowseExtraFileItemBinding
import tv.vhx.databinding.BrowseItemBinding
import tv.vhx.databinding.SeeMoreCellBinding
import tv.vhx.ui.item.ItemContext

/**
 * Adapter which pairs with [AbstractCategoryRowAdapter.ViewHolder] to bind lists of
 * data for each category row.
 *
 * @param onItemSelected Callback for when an item holder is selected.
 */
class CategoryRowItemsAdapter(
    categoryItemViewType: Int,
    val onItemSelected: (ItemContext<Item>, Int) -> Unit,
    val provideOverlayForPosition: (Int) -> Overlay.Asset?
) : AbstractCategoryRowAdapter.RowItemsAdapter(
    categoryItemViewType = categoryItemViewType
) {

    /**
     * Set up the view holders for different item types
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): ClearableItemViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // 33554432 flags extra file items, 67108864 flags "see more" cells
        return if (AbstractCategoryRowAdapter.has(itemViewType, 33554432)) {
            // The extra-file flag is tested first, so a view type that carries both flags gets
            // this holder.
            val binding = BrowseExtraFileItemBinding.inflate(inflater, parent, false)
            CategoryRowExtraFileViewHolder(
                binding = binding,
                itemViewType = itemViewType
            )
        } else if (AbstractCategoryRowAdapter.has(itemViewType, 67108864)) {
            val binding = SeeMoreCellBinding.inflate(inflater, parent, false)
            CategoryRowSeeMoreViewHolder(
                binding = binding,
                itemViewType = itemViewType
            )
        } else {
            // Any view type with neither flag falls back to the regular item card.
            val binding = BrowseItemBinding.inflate(inflater, parent, false)
            CategoryRowItemViewHolder(
                binding = binding,
                itemViewType = itemViewType
            )
        }
    }

    /**
     * Bind item clicks to call the [onItemSelected] callback and bind item
     * data to the [ViewHolder]s
     */
    override fun onBindViewHolder(holder: ClearableItemViewHolder, position: Int) {
        val item = getItem(position)
        when (item) {
            is BrowseRowItem.RowItem -> {
                // Binding happens only when the holder kind matches the entry; on a mismatch the
                // holder is neither bound nor cleared.
                if (holder is CategoryRowItemViewHolder) {
                    holder.bind(item.itemContext, provideOverlayForPosition(position))
                }
            }
            is BrowseRowItem.ExtraRowItem -> {
                if (holder is CategoryRowExtraFileViewHolder) {
                    holder.bind(item.fileContext, provideOverlayForPosition(position))
                }
            }
            is BrowseRowItem.SeeMoreRowItem -> Unit
            // See-more cells bind nothing, while Placeholder and null entries clear the holder so
            // recycled views keep no stale data.
            BrowseRowItem.Placeholder, null -> holder.clear()
        }

        // The listener is replaced on every bind and closes over this bind's item, so a click acts
        // on the entry shown when the holder was last bound.
        holder.itemView.setOnClickListener {
            val context = when (item) {
                is BrowseRowItem.RowItem -> item.itemContext
                is BrowseRowItem.SeeMoreRowItem -> ItemContext(item.collection)
                is BrowseRowItem.ExtraRowItem -> item.fileContext
                // Placeholders and missing entries yield no context, so clicks on them are
                // ignored.
                BrowseRowItem.Placeholder, null -> null
            }

            // The row index comes from rowIndexProvider at click time, not at bind time.
            context?.let { itemContext ->
                onItemSelected.invoke(itemContext, rowIndexProvider.invoke())
            }
        }
    }
}
