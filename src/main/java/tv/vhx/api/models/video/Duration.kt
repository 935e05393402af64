/*
 * Gson-mapped video length in seconds plus display text; seconds defaults to -1.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

data class Duration(
        @SerializedName("seconds") var seconds: Long = -1,
        @SerializedName("formatted") var formatted: String = "")
