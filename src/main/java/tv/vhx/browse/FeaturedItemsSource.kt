/*
 * Provides the featured row's items source and the mapper functions that all browse rows pass to
 * their items sources. FeaturedItemsSource behaves as a CollectionItemsSource with no preloaded
 * items. Its flow also combines the base item list with the view model's live content updates
 * through featuredItemsCombiner, so a new list is produced whenever either side emits.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ItemContext

internal class FeaturedItemsSource(
    model: BrowseContentViewModel,
    collection: Collection,
    siteApiClient: VimeoOTTApiClient.SiteApiClient,
    limit: Int,
    scope: CoroutineScope,
    regularItemTransform: (ItemContext<Item>, Int) -> BrowseRowItem,
    extraFileTransform: (ItemContext<ExtraFile>, Int) -> BrowseRowItem,
    seeMoreTransform: (Collection) -> BrowseRowItem.SeeMoreRowItem,
    placeholderTransform: (Int) -> BrowseRowItem
) : CollectionItemsSource<BrowseRowItem>(siteApiClient,
                                         collection,
                                         scope,
                                         null,
                                         limit,
                                         regularItemTransform,
                                         extraFileTransform,
                                         seeMoreTransform,
                                         placeholderTransform) {
    /**
     * combine waits until both flows have emitted once, then reruns the combiner with the latest
     * value of each.
     */
    override val flow: Flow<List<BrowseRowItem?>> = super.flow.combine(model.liveContentStatusChecker.updatedItems) { baseItems, currentLiveContent ->
        featuredItemsCombiner(baseItems, currentLiveContent)
    }
}

/**
 * These mappers ignore their Int position argument, and PlaceholderRowItemMapper returns the same
 * Placeholder for every index.
 */
internal val FeaturedRowItemMapper: (ItemContext<Item>, Int) -> BrowseRowItem = { item, _ ->
    BrowseRowItem.RowItem(item)
}

internal val FeaturedExtraRowItemMapper: (ItemContext<ExtraFile>, Int) -> BrowseRowItem = { item, _ ->
    BrowseRowItem.ExtraRowItem(item)
}

internal val SeeMoreRowItemMapper: (Collection) -> BrowseRowItem.SeeMoreRowItem = { collection ->
    BrowseRowItem.SeeMoreRowItem(collection)
}

internal val PlaceholderRowItemMapper: (Int) -> BrowseRowItem = { BrowseRowItem.Placeholder }
