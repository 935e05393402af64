// Stand-in API server: video comments (likes, reactions, reports), ratings, and the live chat room credentials.
package tv.vhx.stubs.server

import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Comment(val id: Long, val videoId: Long, var customerId: Long, var content: String, val parentId: Long?, val createdAt: Instant) {
    var updatedAt: Instant = createdAt
    val likes = mutableSetOf<Long>()
    val reactions = mutableMapOf<Long, MutableSet<String>>()
    val reports = mutableSetOf<Long>()
    var adminLiked = false
}

class Community(private val server: ApiServer) {

    val comments = ConcurrentHashMap<Long, Comment>()
    private var nextId = 7000L
    private val reactionTypes = setOf("love", "laugh", "clap", "fire", "pray", "surprise")
    private val catalogue get() = server.catalogue
    private val accounts get() = server.accounts

    init {
        val base = Instant.parse("2025-06-01T18:00:00Z")
        fun seed(video: Long, customer: Long, text: String, parent: Long? = null, admin: Boolean = false) =
            Comment(++nextId, video, customer, text, parent, base.plusSeconds(nextId * 600)).also { it.adminLiked = admin; comments[it.id] = it }
        val first = seed(101, 502, "That opening shot of the coast!", admin = true)
        seed(101, 503, "Agreed, I watched it twice.", parent = first.id).likes += 502
        seed(101, 503, "Who else is here before season two?")
        seed(105, 502, "The winter chapter is beautiful.")
    }

    private fun name(customerId: Long) = accounts.customers[customerId]?.name ?: "Deleted"

    private fun commentJson(c: Comment, viewer: Customer? = null): Any = catalogue.json(
        "id" to c.id, "video_id" to c.videoId, "parent_id" to c.parentId, "content" to c.content, "site_id" to catalogue.siteId,
        "comments_count" to replies(c).size, "likes_count" to c.likes.size,
        "reactions_count" to c.reactions.values.flatten().groupingBy { it }.eachCount(),
        "created_at" to c.createdAt.toString(), "updated_at" to c.updatedAt.toString(),
        "customer" to catalogue.json("id" to c.customerId.toString(), "name" to name(c.customerId), "thumbnail" to catalogue.thumbnail("customers", c.customerId)),
        "replies" to replies(c).map { commentJson(it, viewer) }, "pinned" to false, "creator" to false,
        "_links" to catalogue.json("self" to server.link("/v2/sites/${catalogue.siteId}/comments/${c.id}"),
            "delete" to if (viewer != null && viewer.id == c.customerId) server.link("/v2/sites/${catalogue.siteId}/comments/${c.id}") else null)
    )

    private fun replies(c: Comment) = comments.values.filter { it.parentId == c.id }.sortedBy { it.createdAt }

    private fun commentOr404(req: Request) = comments[req.id()] ?: throw HttpError(404, "Comment not found")

    private fun videoOr404(req: Request) = req.id("video").also { if (!catalogue.videos.containsKey(it)) throw HttpError(404, "Video not found") }

    private fun ratingKey(req: Request) = req.param("type") + ":" + req.id()

    private fun ratingJson(req: Request, mine: String?): Any {
        val key = ratingKey(req)
        val all = accounts.customers.values.flatMap { c -> c.profiles.mapNotNull { it.ratings[key] } }
        return catalogue.json("ratable_type" to req.param("type"), "ratable_id" to req.id(), "rating" to mine,
            "likes_count" to all.count { it == "like" }, "dislikes_count" to all.count { it == "dislike" })
    }

    private fun hmacHex(key: String, text: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun routes() = with(server) {
        val v2 = "/v2/sites/{site}"
        get("$v2/videos/{video}/comments") { req ->
            catalogue.checkSite(req)
            val video = videoOr404(req)
            var list = comments.values.filter { it.videoId == video && it.parentId == null }
            list = when (req.query("sort_by")) {
                "likes", "likes_count", "like_count", "popular" -> list.sortedBy { it.likes.size }
                else -> list.sortedBy { it.createdAt }
            }
            if (req.query("sort") != "asc") list = list.reversed()
            page(req, list.map { server.gson.toJsonTree(commentJson(it, accounts.customerFor(req.token))) }, perPageDefault = 20)
        }
        get("$v2/comments/{id}") { req -> catalogue.checkSite(req); commentJson(commentOr404(req), accounts.customerFor(req.token)) }
        get("$v2/videos/{video}/admin_likes") { req ->
            catalogue.checkSite(req)
            val video = videoOr404(req)
            catalogue.json("items" to comments.values.filter { it.videoId == video && it.adminLiked }.map {
                catalogue.json("comment_id" to it.id, "admin_like_avatar_urls" to listOf(catalogue.json("avatar_url" to catalogue.thumbnail("admins", catalogue.siteId)["small"])))
            })
        }
        get("$v2/users/{user}/videos/{video}/comment_likes") { req ->
            val c = req.user()
            val video = videoOr404(req)
            catalogue.json("liked_comment_ids" to comments.values.filter { it.videoId == video && c.id in it.likes }.map { it.id })
        }
        get("$v2/users/{user}/videos/{video}/comment_reactions") { req ->
            val c = req.user()
            val video = videoOr404(req)
            catalogue.json("items" to comments.values.filter { it.videoId == video && !it.reactions[c.id].isNullOrEmpty() }.map {
                catalogue.json("comment_id" to it.id, "reaction_types" to it.reactions[c.id]!!.toList())
            })
        }
        post("$v2/videos/{video}/comments") { req ->
            catalogue.checkSite(req)
            val customer = req.customer
            val video = videoOr404(req)
            val content = req.str("content")?.trim().orEmpty().ifEmpty { throw HttpError(422, "Content can't be blank") }
            val parent = req.str("parent_id")?.toLong()?.let { comments[it] ?: throw HttpError(404, "Comment not found") }
            val comment = synchronized(this@Community) { Comment(++nextId, video, customer.id, content, parent?.id, now()) }
            comments[comment.id] = comment
            Reply(201, commentJson(comment, customer))
        }
        delete("$v2/comments/{id}") { req ->
            val comment = commentOr404(req)
            if (comment.customerId != req.customer.id) throw HttpError(403, "Only the author can delete a comment")
            // A comment with replies stays as a deleted placeholder (author id 0).
            if (replies(comment).isEmpty()) comments.remove(comment.id) else { comment.customerId = 0; comment.content = ""; comment.updatedAt = now() }
            Unit
        }
        post("$v2/comments/{id}/report") { req -> synchronized(this@Community) { commentOr404(req).reports += req.customer.id }; Unit }
        post("$v2/comments/{id}/likes") { req ->
            val comment = commentOr404(req)
            synchronized(comment) { comment.likes += req.customer.id }
            catalogue.json("likes_count" to comment.likes.size)
        }
        delete("$v2/comments/{id}/likes") { req ->
            val comment = commentOr404(req)
            synchronized(comment) { comment.likes -= req.customer.id }
            catalogue.json("likes_count" to comment.likes.size)
        }
        post("$v2/comments/{id}/reactions") { req ->
            val comment = commentOr404(req)
            val type = req.str("reaction_type")?.takeIf { it in reactionTypes } ?: throw HttpError(422, "Unknown reaction")
            synchronized(comment) { comment.reactions.getOrPut(req.customer.id) { mutableSetOf() } += type }
            Unit
        }
        delete("$v2/comments/{id}/reactions/{type}") { req ->
            val comment = commentOr404(req)
            if (synchronized(comment) { comment.reactions[req.customer.id]?.remove(req.param("type")) } != true) throw HttpError(404, "No such reaction")
            Unit
        }
        get("$v2/users/{user}/ratings/{type}/{id}") { req -> ratingJson(req, accounts.viewer(req).ratings[ratingKey(req)]) }
        post("$v2/users/{user}/ratings/{type}/{id}") { req ->
            val viewer = accounts.viewer(req)
            val rating = req.str("rating")?.takeIf { it == "like" || it == "dislike" } ?: throw HttpError(422, "Unknown rating")
            val found = when (req.param("type")) {
                "video" -> catalogue.videos.containsKey(req.id())
                "collection" -> catalogue.collections.containsKey(req.id())
                "product" -> catalogue.products.containsKey(req.id())
                else -> false
            }
            if (!found) throw HttpError(404, "Not found")
            synchronized(viewer) { viewer.ratings[ratingKey(req)] = rating }
            ratingJson(req, rating)
        }
        delete("$v2/users/{user}/ratings/{type}/{id}") { req ->
            val viewer = accounts.viewer(req)
            if (synchronized(viewer) { viewer.ratings.remove(ratingKey(req)) } == null) throw HttpError(404, "No rating")
            Unit
        }
        // Live chat: room credentials for the Firebase stand-in, with a custom token <uid>.<HMAC-SHA256(uid, apiKey)>.
        post("/sites/{site}/live_events/{id}/engagement_room") { req ->
            catalogue.checkSite(req)
            val event = catalogue.liveEvents[req.id()] ?: throw HttpError(404, "Live event not found")
            val customer = req.customer
            accounts.requireEntitled(req, event.getAsJsonArray("product_ids").map { it.asLong })
            val firebase = catalogue.site.getAsJsonObject("firebase")
            val apiKey = firebase["api_key"].asString
            val uid = customer.id.toString()
            val room = "live-event-${event["id"]}"
            // The jwt value built here is the uid, a dot, then a hex HMAC-SHA256 of the uid keyed
            // with the site's api_key. A real Firebase custom token is different: it is a JSON Web
            // Token of three base64url parts, signed with a service account's private key, and
            // Firebase Authentication accepts nothing else. Likewise, database_url points at this
            // server's /firebase path rather than at a Firebase Realtime Database host.
            catalogue.json("room_id" to room, "room_hash" to hmacHex(catalogue.siteId.toString(), room),
                "user" to catalogue.json("id" to uid, "name" to (req.str("display_name") ?: customer.name), "is_creator" to false,
                    "avatar_url" to catalogue.thumbnail("customers", customer.id)["small"]),
                "firebase" to catalogue.json("jwt" to "$uid.${hmacHex(apiKey, uid)}", "config" to catalogue.json(
                    "android_app_id" to firebase["android_app_id"].asString, "api_key" to apiKey, "database_url" to "${server.baseUrl}/firebase")))
        }
    }
}
