/*
 * Gson model of the three Ketch codes, with a fallback set built from the app's string resources.
 */
package tv.vhx.api.models.consent

import com.google.gson.annotations.SerializedName
import tv.vhx.R
import tv.vhx.VHXApplication

/** The codes that pick the consent (Ketch) configuration of the app. */
data class KetchConfig(
    @SerializedName("organization_code") val organizationCode: String,
    @SerializedName("property_code") val propertyCode: String,
    @SerializedName("environment_code") val environmentCode: String
) {
    companion object {
        /**
         * A getter, so every read builds a new config from the application context's string
         * resources.
         */
        val CONFIG_DEFAULT: KetchConfig
            get() = with(VHXApplication.context) {
                KetchConfig(
                    getString(R.string.models_ketch_organization_code),
                    getString(R.string.models_ketch_property_code),
                    getString(R.string.models_ketch_environment_code)
                )
            }
    }
}
