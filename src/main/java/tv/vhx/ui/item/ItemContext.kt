package tv.vhx.ui.item

import com.valrebex.player.ott.models.Item

/** An item as a screen or action deals with it, with the list it was reached from. */
data class ItemContext<out T : Item>(val item: T, val parent: ContextParent? = null)
