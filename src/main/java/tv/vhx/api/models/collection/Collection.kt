/*
 * Gson model of a catalogue collection, such as a series, season or playlist, that implements the
 * player's Item and the metadata and thumbnail-badge holder interfaces through overridden fields.
 * It can nest its parent collection. Its row settings (featured flag, card style, thumbnail size
 * and type, overlay) are stored raw here and interpreted by the collection extension functions.
 */
package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.Date
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.ThumbnailBadge
import tv.vhx.api.models.item.ThumbnailBadgeHolder
import tv.vhx.api.models.video.VideoMetadata

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor, and fields absent
 * from the JSON keep these defaults, such as 0 counts and false flags.
 */
data class Collection(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("thumbnail") var thumbnail: Thumbnail? = null,
    @SerializedName("thumbnails") override var thumbnails: Thumbnails? = null,
    @SerializedName("thumbnail_type") var thumbnailType: ThumbnailType? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @SerializedName("playback_features") override var playbackFeatures: List<String>? = null,
    @SerializedName("is_featured") var isFeatured: Boolean = false,
    @SerializedName("card_style") var cardStyle: String? = null,
    @SerializedName("hide_item_title") var hideItemTitle: Boolean = false,
    @SerializedName("thumbnail_size") var thumbnailSize: String? = null,
    @SerializedName("trailer_id") var trailerId: Long = 0,
    @SerializedName("seasons_count") var seasonsCount: Int = 0,
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("parent") var parent: Collection? = null,
    @SerializedName("metadata") override var metadata: VideoMetadata? = null,
    @SerializedName("overlay") var overlay: Overlay? = null,
    @SerializedName("analytics_title") var analyticsTitle: String? = null,
    @SerializedName("thumbnail_badges") override var thumbnailBadges: List<ThumbnailBadge?>? = null
) : JSONModel(), Item, MetadataHolder, ThumbnailBadgeHolder {

    // Never null, because a null title gives "".
    val name: String get() = title.orEmpty()

    // Null when either metadata or its tags list is null.
    val tags: List<Tag>? get() = metadata?.tags
}
