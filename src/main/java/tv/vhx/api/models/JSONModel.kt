package tv.vhx.api.models

import com.google.gson.Gson

/** A model that writes itself as JSON. */
abstract class JSONModel {
    fun toJsonFormat(): String = Gson().toJson(this)
}
