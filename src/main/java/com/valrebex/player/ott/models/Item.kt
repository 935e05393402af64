package com.valrebex.player.ott.models

import java.util.Date

/**
 * Anything the catalogue lists: videos, collections, live events, products, extras, comments.
 */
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
