package tv.vhx.tv.details

import androidx.leanback.widget.Row
import androidx.paging.PagingData
import androidx.paging.insertHeaderItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.rx2.await
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToActionFactory

/** The rows with the item's details row on top. */
internal fun Flow<PagingData<Row>>.asRowsPagingData(model: TvItemDetailsViewModel): Flow<PagingData<Row>> =
    map { rows -> model.itemDetailsOverviewRow?.let { rows.insertHeaderItem(item = it) } ?: rows }

/** Loads the item's calls to action and whether it is on My List into the view state. */
internal fun ctasAndMyListStatusLoader(itemContext: ItemContext<*>, model: TvItemDetailsViewModel): suspend CoroutineScope.() -> Unit = {
    val ctas = runCatching { CallToActionFactory.create(itemContext) }.getOrDefault(emptyList())
    val isOnMyList = runCatching { UserController.withMyListManager { it.isOnMyList(itemContext.item) }?.await() }.getOrNull()
    model.updateItemViewState { it.copy(ctaList = ctas, isOnMyList = isOnMyList) }
}
