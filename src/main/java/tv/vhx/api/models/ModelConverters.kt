/*
 * Room type converters in pairs, where each pair writes a model value to a column and reads it
 * back, and null stays null in both directions. Lists and thumbnails become JSON text through one
 * Gson instance, while enums are stored by name or code.
 */
package tv.vhx.api.models

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.api.models.video.subtitle.Subtitle

/** Room column conversions for the stored models. */
class ModelConverters {
    private val gson = Gson()

    /**
     * Stored as epoch milliseconds, so a Date 1.5 s past the epoch becomes 1500.
     */
    @TypeConverter fun fromDate(date: Date?): Long? = date?.time
    @TypeConverter fun toDate(time: Long?): Date? = time?.let(::Date)

    @TypeConverter fun fromStrings(list: List<String>?): String? = list?.let(gson::toJson)
    /**
     * The anonymous TypeToken subclass keeps the element type, so Gson builds a List<String>
     * rather than guessing element types.
     */
    @TypeConverter fun toStrings(json: String?): List<String>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<String>>() {}.type) }

    @TypeConverter fun fromLongs(list: List<Long>?): String? = list?.let(gson::toJson)
    @TypeConverter fun toLongs(json: String?): List<Long>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<Long>>() {}.type) }

    @TypeConverter fun fromSubtitles(list: List<Subtitle>?): String? = list?.let(gson::toJson)
    @TypeConverter fun toSubtitles(json: String?): List<Subtitle>? =
        json?.let { gson.fromJson(it, object : TypeToken<List<Subtitle>>() {}.type) }

    @TypeConverter fun fromThumbnails(thumbnails: Thumbnails?): String? = thumbnails?.let(gson::toJson)
    @TypeConverter fun toThumbnails(json: String?): Thumbnails? = json?.let { gson.fromJson(it, Thumbnails::class.java) }

    @TypeConverter fun fromPurchaseType(type: PurchaseInfo.PurchaseType?): String? = type?.name
    /**
     * Searching entries instead of calling valueOf means an unknown or null name yields null
     * rather than an exception.
     */
    @TypeConverter fun toPurchaseType(name: String?): PurchaseInfo.PurchaseType? =
        PurchaseInfo.PurchaseType.entries.find { it.name == name }

    @TypeConverter fun fromDownloadStatus(status: DownloadStatus?): Int? = status?.code
    @TypeConverter fun toDownloadStatus(code: Int?): DownloadStatus? = code?.let(DownloadStatus::fromCode)
}
