/*
 * Handles a click on a card by asking the router for a target for the card's item context and
 * passing that target to the navigation controller.
 */
package tv.vhx.tv

import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.presenter.CardPresenter

/** A clicked card opens where [itemRouter] sends its item, shown by [navigationController]. */
open class OnCardItemViewClickedListener : OnItemViewClickedListener {
    /**
     * Both collaborators are set after construction. While either is null, clicks are ignored.
     */
    open var navigationController: NavigationController? = null
    open var itemRouter: ItemRouter? = null

    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder, cardItem: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        // Items other than card items, and cards the router gives no target for, produce no
        // navigation.
        val card = cardItem as? CardPresenter.CardItem.Item ?: return
        val target = itemRouter?.getTargetFor(card.itemContext) ?: return
        navigationController?.navigateTo(target)
    }
}
