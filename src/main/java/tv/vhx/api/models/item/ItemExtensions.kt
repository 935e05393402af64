package tv.vhx.api.models.item

import android.text.Spanned
import androidx.core.text.HtmlCompat
import com.valrebex.player.ott.models.Thumbnail
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.CollectionType
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video

/** The item's own (16:9) thumbnail. */
private val Item.defaultThumbnail: Thumbnail?
    get() = when (this) {
        is Video -> thumbnail
        is Collection -> thumbnail
        is LiveEvent -> thumbnail
        is OTTProduct -> thumbnail
        is ExtraFile -> thumbnail
        else -> null
    }

private fun Thumbnail.url(): String? = (medium ?: large ?: source ?: small)?.takeIf { it.isNotBlank() }

private fun Thumbnail.largeUrl(): String? = (source ?: large ?: medium ?: small)?.takeIf { it.isNotBlank() }

/** The description as styled text (the API sends HTML). */
@get:JvmName("descriptionHtmlOf")
val Item.descriptionHtml: Spanned get() = getDescriptionHtml()

fun Item.getDescriptionHtml(): Spanned = HtmlCompat.fromHtml(description.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)

/** The description without markup. */
@get:JvmName("descriptionPlainTextOf")
val Item.descriptionPlainText: String get() = getDescriptionPlainText()

fun Item.getDescriptionPlainText(): String = getDescriptionHtml().toString().trim()

/** URL of the picture lists show (16:9), or "" when the item has none. */
fun Item.getListThumbnailOrBlank(): String =
    (thumbnails?.aspectRatio16by9?.url() ?: defaultThumbnail?.url()).orEmpty()

/** URL of the vertical (2:3) picture of featured rows, or "". */
fun Item.getFeaturedVerticalThumbnailOrBlank(): String =
    (thumbnails?.aspectRatio2by3?.url() ?: getListThumbnailOrBlank())

/** URL of the full-takeover (16:14) picture of featured rows; null when the item has none. */
fun Item.getFullTakeoverThumbnail(): String? = thumbnails?.aspectRatio16by14?.largeUrl()

/** URL of the largest 16:9 picture, for full-screen TV backgrounds, or "". */
val Item.tvFullScreenThumbnailOrBlank: String
    get() = (thumbnails?.aspectRatio16by9?.largeUrl() ?: defaultThumbnail?.largeUrl()).orEmpty()

/** The short video a featured row plays over the vertical (2:3) picture. */
val Item.featuredPreview2by3VideoId: Long? get() = thumbnails?.aspectRatio2by3?.previewVideoId

/** The short video a featured row plays over the full-takeover (16:14) picture. */
val Item.featuredPreview16by14VideoId: Long? get() = thumbnails?.aspectRatio16by14?.previewVideoId

fun Item.isSeries(): Boolean = (this as? Collection)?.type == CollectionType.SERIES

fun Item.isPlaylist(): Boolean = (this as? Collection)?.type == CollectionType.PLAYLIST

/** The catalogue item this item is: a live event's current video counts as a video. */
fun Item.extractRealItem(): Item = this
