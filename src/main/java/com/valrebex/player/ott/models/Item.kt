package com.valrebex.player.ott.models

import com.google.gson.annotations.JsonAdapter
import java.util.Date

/**
 * Anything the catalogue lists: videos, collections, live events, products, extras, comments.
 * In JSON, lists of items name each item's class (see [ItemJsonAdapter]).
 */
@JsonAdapter(ItemJsonAdapter::class)
interface Item {
    val id: Long
    val title: String?
    val description: String?
    val createdAt: Date?
    val updatedAt: Date?
    val pageUrl: String?
    val siteId: Long?
    val playbackFeatures: List<String>?
    val thumbnails: Thumbnails?
}
