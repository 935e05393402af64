package tv.vhx.api.models.consent

import com.google.gson.annotations.SerializedName
import java.util.Locale

/** A purpose the user can consent to (analytics, advertising...), named and described per language. */
data class ConsentPurpose(
    @SerializedName("kind") val kind: String,
    @SerializedName("enabled") val enabled: Boolean? = null,
    @SerializedName("editable") val editable: Boolean? = null,
    @SerializedName("names") val names: Map<String, String>? = null,
    @SerializedName("descriptions") val descriptions: Map<String, String>? = null
)

private fun Map<String, String>?.localized(): String {
    val locale = Locale.getDefault()
    return this?.let { it[locale.toLanguageTag()] ?: it[locale.language] ?: it["en"] ?: it.values.firstOrNull() }.orEmpty()
}

/** The purpose's name in the device's language, else in English. */
fun getLocalizedName(purpose: ConsentPurpose): String = purpose.names.localized().ifEmpty { purpose.kind }

/** The purpose's description in the device's language, else in English. */
fun getLocalizedDescription(purpose: ConsentPurpose): String = purpose.descriptions.localized()
