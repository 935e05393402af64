package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.rating.RatingType
import tv.vhx.ui.item.ItemDetailsView

/**
 * Rebuilds the detail actions of the current view state after a rating update.
 */
internal suspend fun ItemDetailsViewModel.collectRating(item: Item, type: RatingType?) {
    // With no view state yet, the rating update is dropped instead of rebuilding.
    val state = _itemDetailsViewState.value ?: return
    _itemDetailsViewState.value = state.copy(
        detailActions = buildDetailActions(item),
    )
}
