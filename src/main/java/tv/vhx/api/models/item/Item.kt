package tv.vhx.api.models.item

/** The catalogue item is the player's item. */
typealias Item = com.valrebex.player.ott.models.Item
