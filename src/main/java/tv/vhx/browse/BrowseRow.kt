/*
 * Defines the row and cell types of the browse screen and the DiffUtil callbacks that compare
 * them. A CategoryRow counts as unchanged only while it keeps an equal collection and the very
 * same items-source instance, so swapping in a new source rebinds the row. Item and extra-file
 * cells match by the id of their item; every other kind of cell matches by equality.
 */
package tv.vhx.browse

import androidx.recyclerview.widget.DiffUtil
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

/** A row of the browse screen. */
sealed class BrowseRow {

    /** A category with the source of its items. */
    data class CategoryRow(val id: Long, val category: Collection, val itemsSource: ItemsSource<BrowseRowItem>?) : BrowseRow() {
        object ItemCallback : DiffUtil.ItemCallback<CategoryRow>() {
            override fun areItemsTheSame(oldItem: CategoryRow, newItem: CategoryRow) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: CategoryRow, newItem: CategoryRow) =
                oldItem.category == newItem.category && oldItem.itemsSource === newItem.itemsSource
        }
    }

    data class NotificationRow(val controller: NotificationsController) : BrowseRow()
}

/** A cell of a browse row. */
sealed class BrowseRowItem {
    data class RowItem(val itemContext: ItemContext<Item>) : BrowseRowItem()
    data class ExtraRowItem(val fileContext: ItemContext<ExtraFile>) : BrowseRowItem()
    data class SeeMoreRowItem(val collection: Collection) : BrowseRowItem()
    object Placeholder : BrowseRowItem()

    object ItemCallback : DiffUtil.ItemCallback<BrowseRowItem>() {
        override fun areItemsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem) = when {
            oldItem is RowItem && newItem is RowItem -> oldItem.itemContext.item.id == newItem.itemContext.item.id
            // Mixed kinds fall through to equality, which is false across different cell classes.
            oldItem is ExtraRowItem && newItem is ExtraRowItem -> oldItem.fileContext.item.id == newItem.fileContext.item.id
            else -> oldItem == newItem
        }

        override fun areContentsTheSame(oldItem: BrowseRowItem, newItem: BrowseRowItem) = oldItem == newItem
    }
}

/** The browse screen's notification row; [onChange] asks for the row to be shown again. */
class NotificationsController(val onChange: () -> Unit)
