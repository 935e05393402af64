/*
 * Sends one content-focus analytics event each time a card in a paged Leanback grid gains focus.
 * The event gives the card's grid position, found from the card's place in the adapter's loaded
 * items. The adapter and screen name come in as lambdas, so each selection reads their values at
 * that moment. Only the companion factory can build the listener.
 */
package tv.vhx.tv

import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.OnItemViewSelectedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.presenter.CardPresenter

/** Reports each card the viewer focuses, with its row and column in the grid. */
class AnalyticsOnItemViewSelectedListener private constructor(
    private val screen: Screen,
    private val numColumns: Int,
    private val adapter: () -> ObjectAdapter?,
    private val screenName: () -> String?,
) : OnItemViewSelectedListener {

    /**
     * Does nothing for a non-card item, for an adapter that is not a PagingObjectAdapter, or for a
     * card that indexOf (by equality) cannot find among the loaded items.
     */
    override fun onItemSelected(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val card = item as? CardPresenter.CardItem.Item ?: return
        val index = (adapter() as? PagingObjectAdapter<*>)?.items?.indexOf(card)?.takeIf { it >= 0 } ?: return
        // The column is 1-based and the row is 0-based. For example, index 7 with 5 columns gives
        // cardIndexInRow 3 and rowIndex 1. numColumns is the divisor, so it has to be above zero.
        AnalyticsClient.sendEvent(
            eventType = PlatformEventType.CONTENT_FOCUS_IN,
            screen = screen,
            videoId = card.itemContext.item.id,
            cardIndexInRow = index % numColumns + 1,
            rowIndex = index / numColumns,
            parentName = screenName(),
        )
    }

    companion object {
        fun forGridItems(screen: Screen, numColumns: Int, adapter: () -> ObjectAdapter?, screenName: () -> String?) =
            AnalyticsOnItemViewSelectedListener(screen, numColumns, adapter, screenName)
    }
}
