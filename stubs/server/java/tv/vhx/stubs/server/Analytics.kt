// Stand-in for the platform's event collector: keeps the events the app posts, newest last.
package tv.vhx.stubs.server

import com.google.gson.JsonObject
import java.util.concurrent.CopyOnWriteArrayList

class Analytics(private val server: ApiServer) {

    /** Each received event, with the site, user and device of its batch. */
    val events = CopyOnWriteArrayList<JsonObject>()

    fun routes() {
        server.post("/analytics/events") { req ->
            val batch = req.body.getAsJsonArray("events") ?: throw HttpError(422, "No events")
            batch.map { it.asJsonObject.deepCopy() }.forEach { event ->
                listOf("site_id", "user_id", "device_id").forEach { key -> req.body.get(key)?.let { event.add(key, it) } }
                events += event
            }
            mapOf("received" to batch.size())
        }
    }
}
