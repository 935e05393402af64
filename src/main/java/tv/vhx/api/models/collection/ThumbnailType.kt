package tv.vhx.api.models.collection

import androidx.room.TypeConverter
import com.google.gson.annotations.SerializedName

/** How a row or grid shows its items' pictures. */
enum class ThumbnailType(val value: String) {
    @SerializedName("default") DEFAULT("default"),
    @SerializedName("vertical") VERTICAL("vertical"),
    @SerializedName("vertical_featured") VERTICAL_FEATURED("vertical_featured"),
    @SerializedName("square") SQUARE("square");

    /** Writes a type as its JSON value and reads it back (Room columns, bundle arguments). */
    class Converter {
        @TypeConverter
        fun toString(type: ThumbnailType?): String? = type?.value

        @TypeConverter
        fun fromString(value: String?): ThumbnailType? = entries.find { it.value == value }
    }
}
