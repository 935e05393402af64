package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** A details row of cards (a season's episodes, a collection's items), holding placeholders until [CollectionItemsSource.load]. */
class CollectionItemsListRow(header: HeaderItem, val collectionItemsSource: CollectionItemsSource) :
    ListRow(header, collectionItemsSource.adapter) {

    /** The row's cards, fetched by [fetchItems], each reached from [contextParent]. */
    class CollectionItemsSource(
        private val contextParent: ContextParent?,
        placeholders: Int,
        private val fetchItems: suspend () -> List<Item>,
    ) {
        val adapter = ArrayObjectAdapter(CardPresenter.getInstance()).apply {
            addAll(0, List(placeholders.coerceIn(1, 5)) { CardPresenter.CardItem.Placeholder })
        }

        val hasOnlyPlaceholders: Boolean
            get() = (0 until adapter.size()).all { adapter[it] === CardPresenter.CardItem.Placeholder }

        private suspend fun cards() = withContext(Dispatchers.IO) { fetchItems() }.map { CardPresenter.CardItem.Item(ItemContext(it, contextParent)) }

        /** Fills the row before it is shown. */
        suspend fun preload() = adapter.setItems(cards(), null)

        /** Fills the row on screen. */
        fun load() {
            MainScope().launch { runCatching { cards() }.onSuccess { adapter.setItems(it, null) } }
        }
    }
}
