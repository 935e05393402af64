package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.detailrow.DetailActionFactory

/**
 * Loads the rating for the selected item and refreshes the detail actions whenever it changes.
 */
internal suspend fun ItemDetailsViewModel.loadRatings(context: ItemContext<*>?) {
    val item = context?.item ?: return
    // Items without a ratable type skip both the load and the observation.
    val type = DetailActionFactory.ratableType(item) ?: return
    ratingsRepository.load(type, item.id)
    // collectLatest cancels an unfinished rebuild when a newer rating arrives, and suspends until
    // the flow completes.
    ratingsRepository.observe(type, item.id).collectLatest { rating ->
        collectRating(item, rating)
    }
}
