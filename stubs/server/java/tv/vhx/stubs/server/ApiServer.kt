// Stand-in for the remote OTT API server (api host, v2 comments/ratings, OAuth): serves the seed catalogue and
// keeps customers, tokens and viewer state in memory. Start: ApiServer().start(); baseUrl; stop().
package tv.vhx.stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors

class HttpError(val code: Int, message: String) : Exception(message)

class Reply(val code: Int, val body: Any? = null, val type: String = "application/json")

class Request(val method: String, val path: String, val params: Map<String, String>, val query: Map<String, List<String>>,
              val body: JsonObject, val token: String?, private val server: ApiServer) {
    fun param(name: String): String = params.getValue(name)
    fun id(name: String = "id"): Long = param(name).toLongOrNull() ?: throw HttpError(404, "Not found")
    fun query(name: String): String? = query[name]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun queryAll(name: String): List<String> = (query[name].orEmpty() + query["$name[]"].orEmpty()).flatMap { it.split(',') }.filter { it.isNotEmpty() }
    fun str(name: String): String? = query(name) ?: body.get(name)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
    fun int(name: String, default: Int): Int = str(name)?.toIntOrNull() ?: default

    /** The customer the bearer token belongs to, or 401. */
    val customer: Customer get() = server.accounts.customerFor(token) ?: throw HttpError(401, "Unauthorized")

    /** The signed-in customer, who must be the user the path names. */
    fun user(name: String = "user"): Customer = customer.also { if (it.id.toString() != param(name)) throw HttpError(401, "Unauthorized") }
}

class ApiServer(seed: JsonObject = loadSeed()) {

    val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    val catalogue = Catalogue(this, seed)
    val accounts = Accounts(this, seed)
    val community = Community(this)
    val analytics = Analytics(this)
    val consent = Consent(this)
    private var http: HttpServer? = null
    private val routes = mutableListOf<Triple<String, Regex, (Request) -> Reply>>()
    private val names = mutableListOf<List<String>>()

    val port: Int get() = http?.address?.port ?: throw IllegalStateException("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        catalogue.routes()
        accounts.routes()
        community.routes()
        analytics.routes()
        consent.routes()
    }

    // Test controls (more on catalogue and accounts: activateCode, confirmMagicLink, emailedCode, signIn)

    fun setLiveEventStatus(liveEventId: Long, status: String) = catalogue.setLiveEventStatus(liveEventId, status)

    fun markPurchasePaid(purchaseToken: String) = accounts.markPurchasePaid(purchaseToken)

    /** Media (byte bodies) is sent 1 KB at a time, this many ms apart, so a download can be caught midway. */
    @Volatile
    var mediaDelayMs = 0L

    fun route(method: String, template: String, handler: (Request) -> Reply) {
        val params = Regex("\\{(\\w+)}").findAll(template).map { it.groupValues[1] }.toList()
        val regex = Regex(template.replace(".", "\\.").replace(Regex("\\{\\w+}"), "([^/]+)") + "/?")
        routes += Triple(method, regex, handler)
        names += params
    }

    fun get(template: String, handler: (Request) -> Any?) = route("GET", template) { ok(handler(it)) }
    fun post(template: String, handler: (Request) -> Any?) = route("POST", template) { ok(handler(it)) }
    fun put(template: String, handler: (Request) -> Any?) = route("PUT", template) { ok(handler(it)) }
    fun delete(template: String, handler: (Request) -> Any?) = route("DELETE", template) { ok(handler(it)) }

    private fun ok(result: Any?): Reply = result as? Reply ?: if (result == null || result == Unit) Reply(204) else Reply(200, result)

    fun start(port: Int = 0): ApiServer {
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
            executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stand-in-api").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        return this
    }

    fun stop() {
        http?.stop(0)
        (http?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (e: HttpError) {
            Reply(e.code, mapOf("errors" to listOf(e.message), "message" to e.message))
        } catch (e: Exception) {
            Reply(500, mapOf("errors" to listOf(e.toString())))
        }
        var bytes = when (val body = reply.body) {
            null -> ByteArray(0)
            is ByteArray -> body
            is String -> if (reply.type == "application/json") gson.toJson(body).toByteArray() else body.toByteArray()
            else -> gson.toJson(body).toByteArray()
        }
        var code = reply.code
        exchange.responseHeaders.add("Content-Type", reply.type)
        // Media is served in byte ranges too (HLS segments are addressed by byte range).
        val range = exchange.requestHeaders.getFirst("Range")?.let { Regex("bytes=(\\d*)-(\\d*)").matchEntire(it) }
        if (reply.body is ByteArray && code == 200) {
            exchange.responseHeaders.add("Accept-Ranges", "bytes")
            if (range != null && bytes.isNotEmpty()) {
                val (a, b) = range.destructured
                val from = a.toIntOrNull() ?: (bytes.size - (b.toIntOrNull() ?: 0)).coerceAtLeast(0)
                val to = if (a.isEmpty()) bytes.size - 1 else minOf(b.toIntOrNull() ?: (bytes.size - 1), bytes.size - 1)
                exchange.responseHeaders.add("Content-Range", "bytes $from-$to/${bytes.size}")
                bytes = bytes.copyOfRange(from, to + 1)
                code = 206
            }
        }
        val bodyless = bytes.isEmpty() || exchange.requestMethod == "HEAD"
        exchange.sendResponseHeaders(code, if (bodyless) -1 else bytes.size.toLong())
        if (bodyless) return
        if (mediaDelayMs == 0L || reply.body !is ByteArray) exchange.responseBody.write(bytes)
        else for (at in bytes.indices step 1024) {
            if (at > 0) Thread.sleep(mediaDelayMs)
            exchange.responseBody.write(bytes, at, minOf(1024, bytes.size - at))
            exchange.responseBody.flush()
        }
    }

    private fun dispatch(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.rawPath.split('/').joinToString("/") { decode(it) }
        val method = exchange.requestMethod.let { if (it == "HEAD") "GET" else it }
        val query = parseForm(exchange.requestURI.rawQuery)
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = when {
            text.isBlank() -> JsonObject()
            text.trimStart().startsWith("{") -> JsonParser.parseString(text).asJsonObject
            else -> JsonObject().apply { parseForm(text).forEach { (k, v) -> addProperty(k, v.first()) } }
        }
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        var pathMatched = false
        for ((i, route) in routes.withIndex()) {
            val match = route.second.matchEntire(path) ?: continue
            pathMatched = true
            if (route.first != method) continue
            val params = names[i].zip(match.groupValues.drop(1)).toMap()
            return route.third(Request(method, path, params, query, body, token, this))
        }
        throw HttpError(if (pathMatched) 405 else 404, "No route for $method $path")
    }

    // Links (HAL) and paging

    fun link(path: String) = mapOf("href" to baseUrl + path)

    /** One page of [items] (page, per_page): items, pagination, and _links to the neighbour pages. */
    fun page(req: Request, items: List<JsonElement>, perPageDefault: Int = 50): JsonObject {
        // No page size (or 0, which the app sends for "the default") gives the default page.
        val perPage = req.int("per_page", perPageDefault).takeIf { it > 0 }?.coerceAtMost(500) ?: perPageDefault
        val pageNo = req.int("page", 1).coerceAtLeast(1)
        val pages = maxOf(1, (items.size + perPage - 1) / perPage)
        val slice = items.drop((pageNo - 1) * perPage).take(perPage)
        fun href(n: Int) = link(req.path + "?" + (req.query - "page").flatMap { (k, v) -> v.map { "$k=$it" } }.plus("page=$n").joinToString("&"))
        return JsonObject().apply {
            add("_links", gson.toJsonTree(mapOf("self" to href(pageNo), "first" to href(1), "last" to href(pages),
                "prev" to if (pageNo > 1) href(pageNo - 1) else null, "next" to if (pageNo < pages) href(pageNo + 1) else null)))
            add("items", JsonArray().apply { slice.forEach(::add) })
            add("pagination", gson.toJsonTree(mapOf("count" to slice.size, "total" to items.size, "current" to pageNo,
                "next" to (pageNo + 1).takeIf { it <= pages }, "previous" to (pageNo - 1).takeIf { it >= 1 })))
        }
    }

    companion object {
        fun loadSeed(): JsonObject = ApiServer::class.java.getResourceAsStream("/stubserver/catalogue.json")!!
            .reader().use { JsonParser.parseReader(it).asJsonObject }

        private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

        fun parseForm(text: String?): Map<String, List<String>> = text.orEmpty().split('&').filter { it.isNotEmpty() }
            .map { it.substringBefore('=').let(::decodeForm) to decodeForm(it.substringAfter('=', "")) }
            .groupBy({ it.first }, { it.second })

        private fun decodeForm(s: String) = URLDecoder.decode(s, "UTF-8")

        /** Runs the server standalone: `ApiServer <port>` (default 8080), until killed. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ApiServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Stand-in API server at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
