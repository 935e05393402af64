package tv.vhx.api.models.collection

import tv.vhx.R
import tv.vhx.VHXApplication

/** Rows with small thumbnails (thumbnail_size "small"). */
val Collection.isSmallThumbSize: Boolean get() = thumbnailSize == "small"

/** Featured rows drawn as category cards (card_style "category"). */
val Collection.isFeaturedCategoryCardStyle: Boolean get() = isFeatured && cardStyle == "category"

fun Collection.getThumbnailTypeOrDefault(): ThumbnailType = thumbnailType ?: ThumbnailType.DEFAULT

/** The pictures drawn over the row's items, by position. */
val Collection.overlayAssets: List<Overlay.Asset>? get() = overlay?.assets

/** URL of the full-width background art (the largest 16:9 picture). */
fun Collection.getFullArtBackground(): String? =
    (thumbnails?.aspectRatio16by9 ?: thumbnail)?.let { it.source ?: it.large ?: it.medium }

/** URL of the blurred version of the background art. */
fun Collection.getBlurredFullArtBackground(): String? = (thumbnails?.aspectRatio16by9 ?: thumbnail)?.blurred

/** "Season" or "Seasons", as [Collection.seasonsCount] asks. */
val Collection.formattedSeasonsText: String
    get() = VHXApplication.res.getQuantityString(R.plurals.models_seasons, seasonsCount)

/** What a row shows under a collection's title: its seasons for a series, else its item count. */
fun Collection.getFormattedSubtitle(): String = when {
    type == CollectionType.SERIES && seasonsCount > 0 -> "$seasonsCount $formattedSeasonsText"
    itemsCount > 0 -> VHXApplication.res.getQuantityString(R.plurals.models_items_count, itemsCount, itemsCount)
    else -> ""
}
