// Stand-in API server: the site's catalogue (hubs, categories, collections, videos, live events, products, extras,
// search), rendered from the seed file with HAL links, with the viewer's play states where a token is sent.
package tv.vhx.stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import java.time.Instant

class Catalogue(private val server: ApiServer, private val seed: JsonObject) {

    val site: JsonObject = seed.getAsJsonObject("site")
    val siteId: Long = site["id"].asLong
    private fun table(name: String) = seed.getAsJsonArray(name).map { it.asJsonObject }.associateBy { it["id"].asLong }
    val hubs = table("hubs")
    val categories = table("categories")
    val collections = table("collections")
    val videos = table("videos")
    val liveEvents = table("live_events")
    val products = table("products")
    val extras = table("extras")
    val pictures = seed.getAsJsonArray("profile_pictures").map { it.asJsonObject }
    private val created = Instant.parse("2024-03-01T12:00:00Z")

    /** Test control: a live event's status (pending, started, ended...). */
    fun setLiveEventStatus(id: Long, status: String) = synchronized(this) { liveEvents.getValue(id).addProperty("status", status) }

    fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply {
        pairs.forEach { (k, v) -> add(k, v as? JsonElement ?: if (v == null) JsonNull.INSTANCE else server.gson.toJsonTree(v)) }
    }

    private fun JsonObject.str(name: String) = get(name)?.takeIf { !it.isJsonNull }?.asString
    private fun JsonObject.longs(name: String) = getAsJsonArray(name)?.map { it.asLong }.orEmpty()
    private fun JsonObject.refs() = getAsJsonArray("items")?.map { it.asString }.orEmpty()
    private fun sitePath(path: String) = "/sites/$siteId$path"

    fun checkSite(req: Request) {
        if (req.param("site") != siteId.toString()) throw HttpError(404, "Site not found")
    }

    fun thumbnail(kind: String, id: Long) = json("small" to img(kind, id, 320), "medium" to img(kind, id, 640),
        "large" to img(kind, id, 1280), "source" to img(kind, id, 1920))

    private fun img(kind: String, id: Long, width: Int) = "${server.baseUrl}/images/$kind/$id.png?w=$width"

    fun date(offsetDays: Long) = created.plusSeconds(offsetDays * 86400).toString()

    // Rendering

    fun video(v: JsonObject, viewer: Profile?): JsonObject {
        val id = v["id"].asLong
        val seconds = v["duration"].asLong
        val live = v.get("is_live")?.asBoolean == true
        val liveStatus = v.get("live_event_id")?.let { liveEvents[it.asLong]?.str("status") }
        return json(
            "id" to id, "title" to v.str("title"), "description" to v.str("description"),
            "short_description" to v.str("description"), "duration" to json("seconds" to seconds, "formatted" to formatted(seconds)),
            "thumbnail" to thumbnail("videos", id), "product_ids" to v.longs("product_ids"),
            "is_free" to (71L in v.longs("product_ids")), "is_trailer" to (v.get("is_trailer")?.asBoolean == true),
            "is_live_stream" to live, "live_status" to liveStatus, "live_event_id" to v.get("live_event_id"),
            "metadata" to (v.getAsJsonObject("metadata") ?: JsonObject()).deepCopy().apply {
                v.get("collection_id")?.let { cid -> collections[cid.asLong]?.let { addProperty("parent_name", it.str("name")) } }
            },
            "tracks" to json("subtitles" to subtitles(v)),
            "created_at" to date(id - 100), "updated_at" to date(id - 90),
            "_links" to json("self" to server.link(sitePath("/videos/$id")), "files" to server.link(sitePath("/videos/$id/files")),
                "comments" to server.link("/v2/sites/$siteId/videos/$id/comments"), "site" to server.link(sitePath("")),
                "video_page" to server.link("/watch/$id"), "chapters" to server.link(sitePath("/videos/$id/chapters"))),
            "_embedded" to json("subtitles" to subtitles(v), "files" to JsonArray(),
                "play_state" to playState(id, viewer))
        )
    }

    fun subtitles(v: JsonObject): JsonArray = JsonArray().apply {
        v.getAsJsonArray("subtitles")?.forEach { lang ->
            val l = lang.asString
            add(json("language" to l, "label" to (if (l == "es") "Español" else "English"), "kind" to "captions",
                "_links" to json("vtt" to server.link("/subtitles/${v["id"]}/$l.vtt"), "self" to server.link("/subtitles/${v["id"]}/$l.vtt"))))
        }
    }

    fun playState(videoId: Long, viewer: Profile?): JsonObject {
        val state = viewer?.playStates?.get(videoId)
        val seconds = videos[videoId]?.get("duration")?.asLong ?: 0
        return json("video_id" to videoId, "timecode" to (state?.timecode ?: 0), "completed" to (state?.completed ?: false),
            "duration" to seconds, "updated_at" to state?.updatedAt?.toString())
    }

    fun collection(c: JsonObject): JsonObject {
        val id = c["id"].asLong
        val type = c.str("type") ?: "category"
        val items = c.refs()
        return json(
            "id" to id, "name" to (c.str("name")), "title" to c.str("name"), "type" to type, "description" to c.str("description"),
            "short_description" to (c.str("short_description") ?: c.str("description")), "slug" to c.str("name")?.lowercase()?.replace(' ', '-'),
            "items_count" to items.size, "seasons_count" to if (type == "series") items.size else null,
            "season_number" to c.get("season_number"), "parent_id" to c.get("parent_id"),
            "is_featured" to (c.get("is_featured")?.asBoolean == true),
            "product_ids" to c.longs("product_ids"), "metadata" to (c.getAsJsonObject("metadata") ?: JsonObject()),
            "thumbnail" to thumbnail("collections", id), "trailer_video_id" to c.get("trailer_video_id"),
            "created_at" to date(id - 30), "updated_at" to date(id - 20),
            "_links" to json("self" to server.link(sitePath("/collections/$id")), "items" to server.link(sitePath("/collections/$id/items")),
                "trailer" to c.get("trailer_video_id")?.let { server.link(sitePath("/videos/$it")) })
        )
    }

    fun liveEvent(e: JsonObject, viewer: Profile?): JsonObject {
        val id = e["id"].asLong
        return json(
            "id" to id, "title" to e.str("title"), "description" to e.str("description"), "status" to e.str("status"),
            "starts_at" to e.str("starts_at"), "video_id" to e["video_id"], "product_ids" to e.longs("product_ids"),
            "chat_enabled" to e.get("chat_enabled"), "thumbnail" to thumbnail("live_events", id),
            "_links" to json("self" to server.link(sitePath("/live_events/$id")), "videos" to server.link(sitePath("/live_events/$id/videos"))),
            "_embedded" to json("video" to video(videos.getValue(e["video_id"].asLong), viewer))
        )
    }

    fun product(p: JsonObject): JsonObject {
        val id = p["id"].asLong
        val cents = p["price_cents"].asInt
        return json(
            "id" to id, "name" to p.str("name"), "description" to p.str("description"), "type" to p.str("type"),
            "purchase_type" to (p.str("purchase_type") ?: p.str("type")), "is_free" to (cents == 0),
            "is_subscription" to (p.str("type") == "subscription"), "sku" to p.str("sku"),
            "billing_frequency" to p.str("billing_frequency"), "trial_days" to p.get("trial_days"), "rental_days" to p.get("rental_days"),
            "price" to json("cents" to cents, "currency" to p.str("currency"), "formatted" to "$" + "%d.%02d".format(cents / 100, cents % 100)),
            "thumbnail" to thumbnail("products", id),
            "_links" to json("self" to server.link(sitePath("/products/$id")), "items" to server.link(sitePath("/products/$id/items")))
        )
    }

    fun extra(x: JsonObject): JsonObject {
        val id = x["id"].asLong
        return json(
            "id" to id, "title" to x.str("title"), "description" to x.str("description"), "content_type" to x.str("content_type"),
            "file_name" to x.str("file"), "product_ids" to x.longs("product_ids"), "thumbnail" to thumbnail("extras", id),
            "_links" to json("self" to server.link(sitePath("/extras/$id")), "file" to server.link("/media/${x.str("file")}"))
        )
    }

    fun category(c: JsonObject, position: Int): JsonObject = collection(c).apply {
        addProperty("position", position)
        add("items_preview", JsonArray().apply { c.refs().take(10).forEach { add(item(it, null) ?: return@forEach) } })
    }

    fun hub(h: JsonObject): JsonObject {
        val id = h["id"].asLong
        return json("id" to id, "title" to h.str("title"), "name" to h.str("title"), "slug" to h.str("slug"),
            "is_default" to (h.get("is_default")?.asBoolean == true), "categories_count" to h.longs("category_ids").size,
            "_links" to json("self" to server.link(sitePath("/content_hubs/$id")),
                "categories" to server.link(sitePath("/categories?content_hub_id=$id"))))
    }

    /** An item reference ("video:101") rendered as the item it names, marked with its entity type. */
    fun item(ref: String, viewer: Profile?): JsonObject? {
        val id = ref.substringAfter(':').toLong()
        return when (ref.substringBefore(':')) {
            "video" -> videos[id]?.let { video(it, viewer) }
            "collection" -> (collections[id] ?: categories[id])?.let(::collection)
            "live_event" -> liveEvents[id]?.let { liveEvent(it, viewer) }
            "extra" -> extras[id]?.let(::extra)
            else -> null
        }?.apply { addProperty("entity_type", ref.substringBefore(':')) }
    }

    fun items(refs: List<String>, viewer: Profile?) = refs.mapNotNull { item(it, viewer) }

    /** The products that unlock an item. */
    fun productIdsOf(ref: String): List<Long> = products.values.filter { p ->
        p.refs().any { it == ref || contains(it, ref) }
    }.map { it["id"].asLong }

    private fun contains(parent: String, ref: String, depth: Int = 0): Boolean {
        if (depth > 4 || !parent.startsWith("collection:")) return false
        val c = collections[parent.substringAfter(':').toLong()] ?: return false
        return c.refs().any { it == ref || contains(it, ref, depth + 1) }
    }

    private fun formatted(seconds: Long) = if (seconds >= 3600) "%d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60)
        else "%02d:%02d".format(seconds / 60, seconds % 60)

    private fun videoOr404(req: Request) = videos[req.id()] ?: throw HttpError(404, "Video not found")

    /** The videos of a series, season, movie or playlist, in order (seasons expanded). */
    fun videosOf(c: JsonObject, depth: Int = 0): List<JsonObject> = c.refs().flatMap { ref ->
        val id = ref.substringAfter(':').toLong()
        when (ref.substringBefore(':')) {
            "video" -> listOfNotNull(videos[id])
            "collection" -> if (depth < 3) collections[id]?.let { videosOf(it, depth + 1) }.orEmpty() else emptyList()
            else -> emptyList()
        }
    }

    private fun matches(v: JsonObject, query: String?, filters: Map<String, List<String>>): Boolean {
        val meta = v.getAsJsonObject("metadata") ?: JsonObject()
        val text = listOfNotNull(v.str("title"), v.str("name"), v.str("description"), meta.str("series_name")).joinToString(" ").lowercase()
        return (query == null || query.lowercase().split(' ').all { it in text }) && filters.all { (key, wanted) ->
            val have = meta.get(key)?.let { if (it.isJsonArray) it.asJsonArray.map { e -> e.asString } else listOf(it.asString) }.orEmpty()
            have.any { h -> wanted.any { it.equals(h, ignoreCase = true) } }
        }
    }

    private val filterKeys = listOf("genres", "year", "cast")

    private fun searchFilters(req: Request) = filterKeys.filter { it in req.query || "$it[]" in req.query }.associateWith { req.queryAll(it) }

    fun routes() = with(server) {
        get("/sites/{site}") { checkSite(it); json("id" to siteId, "title" to site.str("title"), "subdomain" to site.str("subdomain")) }
        get("/sites/{site}/content_hubs") { req -> checkSite(req); page(req, hubs.values.map(::hub)) }
        get("/sites/{site}/categories") { req ->
            checkSite(req)
            val hubId = req.query("content_hub_id")?.toLong()
            val ids = hubId?.let { (hubs[it] ?: throw HttpError(404, "Content hub not found")).longs("category_ids") } ?: categories.keys.toList()
            page(req, ids.mapIndexedNotNull { i, id -> categories[id]?.let { category(it, i + 1) } }, perPageDefault = 15)
        }
        get("/sites/{site}/collections/{id}") { req ->
            checkSite(req)
            collection(collections[req.id()] ?: categories[req.id()] ?: throw HttpError(404, "Collection not found"))
        }
        get("/sites/{site}/collections/{id}/items") { req ->
            checkSite(req)
            val c = collections[req.id()] ?: categories[req.id()] ?: throw HttpError(404, "Collection not found")
            var list = items(c.refs(), accounts.viewerOrNull(req))
            when (req.query("sort_by")) {
                "alphabetical", "title" -> list = list.sortedBy { (it["title"] ?: it["name"]).asString }
                "newest", "latest" -> list = list.sortedByDescending { it["created_at"].asString }
                "oldest" -> list = list.sortedBy { it["created_at"].asString }
            }
            page(req, list)
        }
        get("/sites/{site}/collections/{id}/resume") { req ->
            checkSite(req)
            val c = collections[req.id()] ?: throw HttpError(404, "Collection not found")
            val viewer = accounts.viewerOrNull(req)
            val list = videosOf(c)
            // The video to go on with: the last one started and not finished, else the one after the last finished.
            val states = list.map { viewer?.playStates?.get(it["id"].asLong) }
            val started = states.indexOfLast { it != null && !it.completed && it.timecode > 0 }
            val finished = states.indexOfLast { it?.completed == true }
            val next = list.getOrNull(if (started > finished) started else finished + 1)
            page(req, listOfNotNull(next?.let { video(it, viewer) }))
        }
        get("/sites/{site}/videos/{id}") { req -> checkSite(req); video(videoOr404(req), accounts.viewerOrNull(req)) }
        get("/sites/{site}/videos/{id}/files") { req ->
            checkSite(req)
            val v = videoOr404(req)
            accounts.requireEntitled(req, v.longs("product_ids"))
            val id = v["id"].asLong
            listOf(json("quality" to "adaptive", "format" to "mp4", "method" to "progressive", "mime_type" to "video/mp4",
                "size" to json("bytes" to Media.sampleMp4.size), "width" to 160, "height" to 90,
                "_links" to json("source" to link("/media/video-$id.mp4"), "self" to link(sitePath("/videos/$id/files")))))
        }
        get("/sites/{site}/videos/{id}/subtitles") { req -> checkSite(req); subtitles(videoOr404(req)) }
        get("/sites/{site}/videos/{id}/chapters") { req ->
            checkSite(req)
            val v = videoOr404(req)
            val list = v.getAsJsonArray("chapters")?.mapIndexed { i, c ->
                json("chapter_id" to v["id"].asLong * 100 + i, "video_id" to v["id"], "title" to c.asJsonArray[1].asString,
                    "timecode_in_seconds" to c.asJsonArray[0].asLong)
            }.orEmpty()
            json("chapters" to list, "total" to list.size)
        }
        get("/sites/{site}/videos/{id}/up_next") { req ->
            checkSite(req)
            val v = videoOr404(req)
            val viewer = accounts.viewerOrNull(req)
            val contextId = req.query("collection_id")?.toLong() ?: v.get("collection_id")?.asLong
            val parent = contextId?.let { collections[it] }?.let { c -> c.get("parent_id")?.let { collections[it.asLong] } ?: c }
            val order = parent?.let(::videosOf) ?: listOf(v)
            val after = order.dropWhile { it["id"] != v["id"] }.drop(1)
            page(req, after.map { video(it, viewer) }, perPageDefault = 10)
        }
        get("/sites/{site}/live_events/{id}") { req -> checkSite(req); liveEvent(liveEvents[req.id()] ?: throw HttpError(404, "Live event not found"), accounts.viewerOrNull(req)) }
        get("/sites/{site}/live_events/{id}/status") { req ->
            checkSite(req)
            val e = liveEvents[req.id()] ?: throw HttpError(404, "Live event not found")
            json("id" to e["video_id"], "live_event_id" to e["id"], "status" to e.str("status"), "starts_at" to e.str("starts_at"),
                "is_live" to (e.str("status") == "started"))
        }
        get("/sites/{site}/live_events/{id}/videos") { req ->
            checkSite(req)
            val e = liveEvents[req.id()] ?: throw HttpError(404, "Live event not found")
            val viewer = accounts.viewerOrNull(req)
            var list = e.longs("past_video_ids").mapNotNull { videos[it] }
            if (req.query("sort_by") == "newest") list = list.sortedByDescending { it["id"].asLong }
            page(req, list.map { video(it, viewer) })
        }
        get("/sites/{site}/products") { req ->
            checkSite(req)
            val ids = req.queryAll("product_ids").map { it.toLong() }
            var list = if (ids.isEmpty()) products.values.toList() else ids.mapNotNull { products[it] }
            req.query("type")?.let { type -> list = list.filter { it.str("type") == type } }
            page(req, list.map(::product))
        }
        get("/sites/{site}/products/{id}") { req -> checkSite(req); product(products[req.id()] ?: throw HttpError(404, "Product not found")) }
        get("/sites/{site}/products/{id}/items") { req ->
            checkSite(req)
            page(req, items((products[req.id()] ?: throw HttpError(404, "Product not found")).refs(), accounts.viewerOrNull(req)))
        }
        get("/sites/{site}/extras/{id}") { req -> checkSite(req); extra(extras[req.id()] ?: throw HttpError(404, "Extra not found")) }
        get("/sites/{site}/search/filters") { req ->
            checkSite(req)
            json("filters" to filterKeys.map { json("key" to it, "name" to it.replaceFirstChar(Char::uppercase),
                "_links" to json("options" to link(sitePath("/search/filters/$it/options")))) })
        }
        get("/sites/{site}/search/filters/{filter}/options") { req ->
            checkSite(req)
            val key = req.param("filter").takeIf { it in filterKeys } ?: throw HttpError(404, "Filter not found")
            val values = (videos.values + collections.values).flatMap { v ->
                v.getAsJsonObject("metadata")?.get(key)?.let { if (it.isJsonArray) it.asJsonArray.map { e -> e.asString } else listOf(it.asString) }.orEmpty()
            }.distinct().sorted()
            page(req, values.map { json("key" to key, "value" to it, "name" to it) }, key = "options")
        }
        get("/sites/{site}/search") { req ->
            checkSite(req)
            val query = req.query("q") ?: req.query("query")
            val filters = searchFilters(req)
            val viewer = accounts.viewerOrNull(req)
            val found = when (req.query("type")) {
                "collection", "collections" -> collections.values.filter { it.str("type") != "season" && matches(it, query, filters) }.map(::collection)
                else -> videos.values.filter { it.get("is_trailer") == null && matches(it, query, filters) }.map { video(it, viewer) }
            }
            page(req, found)
        }
        get("/images/{kind}/{file}") { req ->
            val id = req.param("file").substringBefore('.').toLongOrNull() ?: throw HttpError(404, "Not found")
            Reply(200, Media.png(req.param("kind").hashCode() * 31 + id.toInt()), "image/png")
        }
        get("/media/{file}") { req ->
            val name = req.param("file")
            when {
                name.endsWith(".mp4") -> Reply(200, Media.sampleMp4, "video/mp4")
                extras.values.any { it.str("file") == name } -> Reply(200, "Notes for $name\n".toByteArray(), "text/plain")
                else -> throw HttpError(404, "Not found")
            }
        }
        get("/subtitles/{video}/{file}") { req ->
            val v = videos[req.id("video")] ?: throw HttpError(404, "Not found")
            val lang = req.param("file").removeSuffix(".vtt")
            if (v.getAsJsonArray("subtitles")?.any { it.asString == lang } != true) throw HttpError(404, "Not found")
            Reply(200, Media.vtt(v.str("title")!!, lang, v["duration"].asLong), "text/vtt")
        }
    }
}
