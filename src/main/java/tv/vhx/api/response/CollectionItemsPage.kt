package tv.vhx.api.response

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination

class CollectionItemsPage(items: List<Item> = emptyList(), pagination: Pagination = Pagination.empty) : ItemListPage<Item>(items, pagination)
