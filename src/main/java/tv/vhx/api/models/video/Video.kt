/*
 * Gson model of a video from the API, implementing the player library's OttVideo and the app's
 * metadata and thumbnail-badge holders. Most interface members are plain serialized fields. The
 * rest are getters derived from nested objects: the play state and download file from _embedded,
 * the canonical collection id, and the cast, crew, genre and tag lists from metadata.
 * OfflineVideo's constructor reads the id, title, medium thumbnail, duration, parent name, product
 * ids, file and subtitles from a Video when a download is queued.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.Tag
import java.util.Date
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.item.ThumbnailBadge
import tv.vhx.api.models.item.ThumbnailBadgeHolder
import tv.vhx.api.models.video.playstate.PlayState

/**
 * Every parameter has a default, so Video() exists. Duration, thumbnail, links, embedded and
 * tracks default to empty instances and are non-null types, unlike the dates, lists and metadata.
 */
data class Video(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("short_description") var shortDescription: String? = null,
    @SerializedName("duration") var duration: Duration = Duration(),
    @SerializedName("thumbnail") var thumbnail: Thumbnail = Thumbnail(),
    @SerializedName("thumbnails") override var thumbnails: Thumbnails? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @SerializedName("playback_features") override var playbackFeatures: List<String>? = null,
    @SerializedName("_links") var links: VideoLinks = VideoLinks(),
    @SerializedName("_embedded") var embedded: VideoEmbedded = VideoEmbedded(),
    @SerializedName("tracks") var tracks: VideoTracks = VideoTracks(),
    @SerializedName("metadata") override var metadata: VideoMetadata? = null,
    @SerializedName("live_video") var isLiveStream: Boolean = false,
    @SerializedName("live_status") override var liveStatus: LiveStatus? = null,
    @SerializedName("scheduled_at") override var scheduledAt: Date? = null,
    @SerializedName("coming_soon_at") var comingSoonAt: Date? = null,
    @SerializedName("canonical_collection") var canonicalCollection: Collection? = null,
    @SerializedName("is_free") var isFree: Boolean = false,
    @SerializedName("up_next_collection") var upNextCollection: Collection? = null,
    @SerializedName("product_ids") override var productIds: List<Long>? = null,
    @SerializedName("ratings") var ratings: List<ContentRating>? = null,
    @SerializedName("release_dates") var releaseDates: List<ReleaseDate>? = null,
    @SerializedName("thumbnail_badges") override var thumbnailBadges: List<ThumbnailBadge?>? = null,
    /** The live event this video streams (its chat and Q&A room). */
    @SerializedName("live_event_id") var liveEventId: Long? = null
) : JSONModel(), OttVideo, MetadataHolder, ThumbnailBadgeHolder {

    // Never null: a missing title gives "".
    val name: String get() = title.orEmpty()

    /** Where the user is in this video. */
    val playState: PlayState get() = embedded.playState

    // Exposes the live_video flag through the interface's isLiveVideo.
    override val isLiveVideo: Boolean get() = isLiveStream

    // Null when the JSON had no canonical_collection.
    override val canonicalCollectionId: Long? get() = canonicalCollection?.id

    /** The file downloads are made from: the adaptive (DASH, else HLS) file. */
    val file: VideoFile? get() = embedded.files.firstOrNull { it.method == "dash" } ?: embedded.files.firstOrNull { it.method == "hls" }

    // Null when metadata itself is null, and also when metadata lacks that list; an empty list
    // stays empty.
    val cast: List<CastMember>? get() = metadata?.cast
    val crew: List<CrewMember>? get() = metadata?.crew
    val genres: List<Genre>? get() = metadata?.genres
    val tags: List<Tag>? get() = metadata?.tags
}
