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
    /**
     * Every timestamp is built from this one fixed instant plus an offset taken from the item's
     * id, so created_at and updated_at in this stub do not track when anything was made or
     * changed, unlike the real API.
     */
    private val created = Instant.parse("2024-03-01T12:00:00Z")

    /** Test control: a live event's status (pending, started, ended...). */
    fun setLiveEventStatus(id: Long, status: String) = synchronized(this) { liveEvents.getValue(id).addProperty("status", status) }

    /** Test control: adds a category, a row of [items] ("video:101"...), after the others. */
    fun addCategory(id: Long, name: String, items: List<String>) = synchronized(this) {
        (categories as MutableMap)[id] = json("id" to id, "name" to name, "items" to items)
    }

    fun el(v: Any?): JsonElement = v as? JsonElement ?: if (v == null) JsonNull.INSTANCE else server.gson.toJsonTree(v)

    fun json(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { pairs.forEach { (k, v) -> add(k, el(v)) } }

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

    fun thumbnails(kind: String, id: Long) = json("aspect_ratio_16_9" to thumbnail(kind, id), "aspect_ratio_2_3" to thumbnail("$kind-2x3", id),
        "aspect_ratio_1_1" to thumbnail("$kind-1x1", id))

    /** The fields every catalogue item has. */
    private fun base(kind: String, id: Long, title: String?, description: String?, page: String) = json(
        "entity_type" to kind.removeSuffix("s").replace("hub", "collection"), "id" to id, "title" to title, "description" to description,
        "thumbnail" to thumbnail(kind, id), "thumbnails" to thumbnails(kind, id),
        "created_at" to date(id % 100), "updated_at" to date(id % 100 + 10), "url" to server.baseUrl + page, "site_id" to siteId,
        "playback_features" to JsonArray())

    private fun metadata(m: JsonObject?, extra: Map<String, Any?>): JsonObject = json(*extra.toList().toTypedArray()).apply {
        m?.entrySet()?.forEach { (k, v) ->
            add(k, if (v.isJsonArray) JsonArray().apply { v.asJsonArray.forEach { add(json("name" to it.asString)) } } else v)
        }
    }

    fun video(v: JsonObject, viewer: Profile?): JsonObject {
        val id = v["id"].asLong
        val seconds = v["duration"].asLong
        val parent = v.get("collection_id")?.let { collections[it.asLong] }
        val event = v.get("live_event_id")?.let { liveEvents[it.asLong] }
        val products = v.longs("product_ids")
        val entitled = 71L in products || server.accounts.entitledProducts(viewer?.customer).any { it in products }
        val contentType = when {
            v.get("is_trailer")?.asBoolean == true -> "trailer"
            parent?.str("type") == "season" -> "episode"
            parent?.str("type") == "movie" -> "movie"
            else -> "video"
        }
        return base("videos", id, v.str("title"), v.str("description"), "/videos/$id").apply {
            addProperty("short_description", v.str("description")?.substringBefore(". ")?.removeSuffix("."))
            addProperty("is_free", 71L in products)
            add("up_next_collection", (parent?.get("parent_id")?.let { collections[it.asLong] } ?: parent)?.let(::collection))
            add("duration", json("seconds" to seconds, "formatted" to formatted(seconds)))
            add("_links", json("self" to server.link(sitePath("/videos/$id")), "files" to server.link(sitePath("/videos/$id/files")),
                "comments" to server.link("/v2/sites/$siteId/videos/$id/comments"), "site" to server.link(sitePath("")),
                "video_page" to server.link("/videos/$id"), "chapters" to server.link(sitePath("/videos/$id/chapters"))))
            add("_embedded", json("subtitles" to subtitles(v), "files" to if (entitled) files(id) else JsonArray(), "play_state" to playState(id, viewer)))
            add("tracks", json("subtitles" to subtitles(v)))
            add("metadata", metadata(v.getAsJsonObject("metadata"), mapOf("parent_name" to parent?.str("name"), "content_type" to contentType)))
            add("live_video", el((event != null)))
            add("live_event_id", event?.get("id"))
            add("live_status", event?.get("status"))
            add("scheduled_at", event?.get("starts_at"))
            add("coming_soon_at", v.get("coming_soon_at"))
            add("canonical_collection", parent?.let(::collection))
            add("product_ids", server.gson.toJsonTree(products))
            // A featured video's full-takeover picture, with the short video played over it.
            v.get("preview_video_id")?.let { getAsJsonObject("thumbnails").add("aspect_ratio_16_14", thumbnail("videos-16x14", id).apply { add("preview_video_id", it) }) }
            add("thumbnail_badges", if (v.has("coming_soon_at")) JsonArray().apply { add(json("label" to "Coming soon", "coming_soon" to true)) } else JsonArray())
        }
    }

    /**
     * For any id, an entitled video gets these same two files: the bundled sample MP4 and an HLS
     * playlist over one bundled segment. So in this stub every video plays the same short clip
     * rather than its own media.
     */
    fun files(id: Long): JsonArray = JsonArray().apply {
        add(json("quality" to "sd", "format" to "mp4", "method" to "progressive", "mime_type" to "video/mp4", "size" to Media.sampleMp4.size,
            "_links" to json("source" to server.link("/media/videos/$id/sample.mp4"))))
        add(json("quality" to "adaptive", "format" to "m3u8", "method" to "hls", "mime_type" to "application/x-mpegURL", "size" to Media.hlsSegment.size,
            "_links" to json("source" to server.link("/media/videos/$id/sample.m3u8"))))
    }

    fun subtitles(v: JsonObject): JsonArray = JsonArray().apply {
        v.getAsJsonArray("subtitles")?.forEachIndexed { i, lang ->
            val l = lang.asString
            add(json("id" to v["id"].asLong * 10 + i, "language" to l, "label" to (if (l == "es") "Español" else "English"), "kind" to "captions",
                "_links" to json("source" to server.link("/subtitles/${v["id"]}/$l.vtt"))))
        }
    }

    fun playState(videoId: Long, viewer: Profile?): JsonObject {
        val state = viewer?.playStates?.get(videoId)
        return json("video_id" to videoId, "timecode" to (state?.timecode ?: 0), "duration" to (videos[videoId]?.get("duration")?.asLong ?: 0),
            "completed" to (state?.completed ?: false), "timestamp" to (state?.updatedAt?.epochSecond ?: 0))
    }

    fun collection(c: JsonObject): JsonObject {
        val id = c["id"].asLong
        val type = c.str("type") ?: "category"
        val items = c.refs()
        return base("collections", id, c.str("name"), c.str("description"), "/collections/$id").apply {
            add("type", el(type))
            add("thumbnail_type", el((c.str("thumbnail_type") ?: "default")))
            addProperty("is_featured", c.get("is_featured")?.asBoolean == true)
            addProperty("trailer_id", c.get("trailer_video_id")?.asLong ?: 0)
            addProperty("seasons_count", if (type == "series") items.size else 0)
            addProperty("items_count", items.size)
            add("season_number", c.get("season_number"))
            add("parent", c.get("parent_id")?.let { collections[it.asLong] }?.let(::collection))
            add("metadata", metadata(c.getAsJsonObject("metadata"), mapOf("content_type" to type, "season_number" to c.get("season_number"))))
            addProperty("analytics_title", c.str("name"))
            add("product_ids", server.gson.toJsonTree(c.longs("product_ids")))
            add("_links", json("self" to server.link(sitePath("/collections/$id")), "items" to server.link(sitePath("/collections/$id/items"))))
        }
    }

    fun liveEvent(e: JsonObject, viewer: Profile?): JsonObject {
        val id = e["id"].asLong
        val v = videos.getValue(e["video_id"].asLong)
        return base("live_events", id, e.str("title"), e.str("description"), "/live_events/$id").apply {
            addProperty("short_description", e.str("description"))
            add("latest_video", video(v, viewer))
            add("_links", json("self" to server.link(sitePath("/live_events/$id")), "videos" to server.link(sitePath("/live_events/$id/videos"))))
        }
    }

    fun product(p: JsonObject): JsonObject {
        val id = p["id"].asLong
        val cents = p["price_cents"].asInt
        return base("products", id, p.str("name"), p.str("description"), "/products/$id").apply {
            addProperty("type", p.str("purchase_type") ?: p.str("type"))
            add("trailer_video_id", p.get("trailer_video_id"))
            addProperty("items_count", p.refs().size)
            add("rental_period", p.get("rental_days"))
            addProperty("sku", p.str("sku"))
            add("price", json("cents" to cents, "currency" to p.str("currency"), "formatted" to "$" + "%d.%02d".format(cents / 100, cents % 100)))
            add("_links", json("self" to server.link(sitePath("/products/$id")), "items" to server.link(sitePath("/products/$id/items"))))
        }
    }

    fun extra(x: JsonObject): JsonObject {
        val id = x["id"].asLong
        return base("extras", id, x.str("title"), x.str("description"), "/extras/$id").apply {
            addProperty("mime_type", x.str("content_type"))
            addProperty("size", Media.extra(x.str("file")!!).size)
            add("_links", json("self" to server.link(sitePath("/extras/$id")), "source" to server.link("/media/extras/${x.str("file")}")))
        }
    }

    /** Content hubs are listed as collections of type content_hub. */
    fun hub(h: JsonObject): JsonObject {
        val id = h["id"].asLong
        return base("hubs", id, h.str("title"), null, "/hubs/${h.str("slug")}").apply {
            addProperty("type", "content_hub")
            addProperty("is_default", h.get("is_default")?.asBoolean == true)
            addProperty("items_count", h.longs("category_ids").size)
            add("_links", json("self" to server.link(sitePath("/content_hubs/$id")),
                "categories" to server.link(sitePath("/categories?content_hub_id=$id"))))
        }
    }

    /** An item reference ("video:101") rendered as the item it names. */
    fun item(ref: String, viewer: Profile?): JsonObject? {
        val id = ref.substringAfter(':').toLong()
        return when (ref.substringBefore(':')) {
            "video" -> videos[id]?.let { video(it, viewer) }
            "collection" -> (collections[id] ?: categories[id])?.let(::collection)
            "live_event" -> liveEvents[id]?.let { liveEvent(it, viewer) }
            "extra" -> extras[id]?.let(::extra)
            "product" -> products[id]?.let(::product)
            else -> null
        }
    }

    fun items(refs: List<String>, viewer: Profile?) = refs.mapNotNull { item(it, viewer) }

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

    private fun searchFilters(req: Request) = (filterKeys + listOf("crew", "tags")).filter { it in req.query || "$it[]" in req.query }.associateWith { req.queryAll(it) }

    fun routes() = with(server) {
        get("/sites/{site}/content_hubs") { req -> checkSite(req); page(req, hubs.values.map(::hub)) }
        get("/sites/{site}/categories") { req ->
            checkSite(req)
            val hubId = req.query("content_hub_id")?.toLong()
            val ids = hubId?.let { (hubs[it] ?: throw HttpError(404, "Content hub not found")).longs("category_ids") } ?: categories.keys.toList()
            page(req, ids.mapNotNull { id -> categories[id]?.let(::collection) }, perPageDefault = 15)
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
            val c = collections[req.id()] ?: categories[req.id()] ?: throw HttpError(404, "Collection not found")
            val viewer = accounts.viewerOrNull(req)
            val list = videosOf(c)
            // The video to go on with: the last one started and not finished, else the one after the last finished; none when
            // the viewer has neither.
            val states = list.map { viewer?.playStates?.get(it["id"].asLong) }
            val started = states.indexOfLast { it != null && !it.completed && it.timecode > 0 }
            val finished = states.indexOfLast { it?.completed == true }
            val next = list.getOrNull(if (started > finished) started else finished + 1)?.takeIf { started >= 0 || finished >= 0 }
            page(req, listOfNotNull(next?.let { video(it, viewer) }))
        }
        get("/sites/{site}/videos/{id}") { req -> checkSite(req); video(videoOr404(req), accounts.viewerOrNull(req)) }
        get("/sites/{site}/videos/{id}/files") { req ->
            checkSite(req)
            val v = videoOr404(req)
            accounts.requireEntitled(req, v.longs("product_ids"))
            files(v["id"].asLong)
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
            json("latest_video_id" to e["video_id"], "live_status" to e.str("status"))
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
            json("filters" to filterKeys.map { json("key" to it, "title" to it.replaceFirstChar(Char::uppercase), "multiple" to (it != "year")) })
        }
        get("/sites/{site}/search/filters/{filter}/options") { req ->
            checkSite(req)
            val key = req.param("filter").takeIf { it in filterKeys } ?: throw HttpError(404, "Filter not found")
            val values = videos.values.filter { it.get("is_trailer") == null }.flatMap { v ->
                v.getAsJsonObject("metadata")?.get(key)?.let { if (it.isJsonArray) it.asJsonArray.map { e -> e.asString } else listOf(it.asString) }.orEmpty()
            }
            page(req, values.groupingBy { it }.eachCount().toSortedMap().map { (value, n) -> json("value" to value, "title" to value, "count" to n) })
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
            // The w parameter in the image URLs is ignored here. Every request gets a 16x9 PNG of
            // one flat colour picked from the kind and id, not a picture scaled to the width asked
            // for.
            Reply(200, Media.png(req.param("kind").hashCode() * 31 + id.toInt()), "image/png")
        }
        get("/media/videos/{video}/{file}") { req ->
            if (!videos.containsKey(req.id("video"))) throw HttpError(404, "Not found")
            when (req.param("file")) {
                "sample.mp4" -> Reply(200, Media.sampleMp4, "video/mp4")
                "sample.m3u8" -> Reply(200, Media.hlsPlaylist(), "application/x-mpegURL")
                "sample.m4s" -> Reply(200, Media.hlsSegment, "video/iso.segment")
                else -> throw HttpError(404, "Not found")
            }
        }
        get("/media/extras/{file}") { req ->
            val x = extras.values.firstOrNull { it.str("file") == req.param("file") } ?: throw HttpError(404, "Not found")
            Reply(200, Media.extra(x.str("file")!!), x.str("content_type")!!)
        }
        get("/subtitles/{video}/{file}") { req ->
            val v = videos[req.id("video")] ?: throw HttpError(404, "Not found")
            val lang = req.param("file").removeSuffix(".vtt")
            if (v.getAsJsonArray("subtitles")?.any { it.asString == lang } != true) throw HttpError(404, "Not found")
            // The cues are generated text (the video's title and a numbered line every ten
            // seconds), not captions written for the video.
            Reply(200, Media.vtt(v.str("title")!!, lang, v["duration"].asLong), "text/vtt")
        }
    }
}
