package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/** An item as a screen or action deals with it, with what it was reached through. */
class ItemContext<T : Item>(val item: T, val parent: ContextParent? = null)
