package tv.vhx.ui.item.listing

import tv.vhx.ui.item.ItemContext

/** What a tap on an item list asks for: open an item, or its options. */
sealed class ItemsListAction {
    data class ItemSelected(val itemContext: ItemContext<*>) : ItemsListAction()
    data class OptionsSelected(val itemContext: ItemContext<*>) : ItemsListAction()
}
