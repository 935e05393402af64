/*
 * Returns true only if some badge has comingSoon true; a null list or null badges give false.
 */
package tv.vhx.api.models.item

fun ThumbnailBadgeHolder.isComingSoon(): Boolean = thumbnailBadges?.any { it?.comingSoon == true } == true
