// Stand-in API server: customers, OAuth tokens, activation codes, magic links, purchases, viewer profiles and
// each profile's watchlist, play states and reminders, all in memory.
package tv.vhx.stubs.server

import com.google.gson.JsonObject
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap

class PlayState(var timecode: Long, var completed: Boolean, var updatedAt: Instant)

class Purchase(val productId: Long, val receipt: String?, val purchasedAt: Instant, val expiresAt: Instant?)

class Profile(val customer: Customer, val index: Int, var name: String, var imageId: Int?, var childMode: Boolean, var pin: String?, val defaultCreated: Boolean) {
    val watchlist = mutableListOf<String>()
    val playStates = mutableMapOf<Long, PlayState>()
    val reminders = mutableSetOf<Long>()
    val ratings = mutableMapOf<String, String>()
}

class Customer(val id: Long, var email: String, var name: String, var password: String?) {
    val purchases = mutableListOf<Purchase>()
    val profiles = mutableListOf<Profile>()
    var askVerification = false
    val challenges = mutableListOf<String>()
    val verified = mutableMapOf<String, Instant>()
    fun profile(index: Int) = profiles.firstOrNull { it.index == index }
    fun active(now: Instant = now()) = purchases.filter { it.expiresAt == null || it.expiresAt.isAfter(now) }
}

class Token(val access: String, val refresh: String, val customerId: Long, val profileIndex: Int, val createdAt: Instant)

fun now(): Instant = Instant.now().truncatedTo(ChronoUnit.SECONDS)

class Accounts(private val server: ApiServer, seed: JsonObject) {

    private val random = SecureRandom()
    val customers = ConcurrentHashMap<Long, Customer>()
    private val tokens = ConcurrentHashMap<String, Token>()
    private val codes = ConcurrentHashMap<String, Long>()       // activation code -> customer id (0 until activated)
    private val magicLinks = ConcurrentHashMap<String, Long>()  // status key -> customer id (negative until confirmed)
    private val paidReceipts = ConcurrentHashMap.newKeySet<String>()
    private val outbox = ConcurrentHashMap<String, String>()    // email -> last verification code sent
    private var nextCustomerId = 900L
    private val catalogue get() = server.catalogue
    private val maxProfiles = 5

    init {
        seed.getAsJsonArray("customers").map { it.asJsonObject }.forEach { c ->
            val customer = Customer(c["id"].asLong, c["email"].asString, c["name"].asString, c.get("password")?.asString)
            c.getAsJsonArray("subscribed")?.forEach { customer.purchases += Purchase(it.asLong, null, Instant.parse("2025-01-01T00:00:00Z"), now().plusSeconds(30L * 86400)) }
            customer.profiles += Profile(customer, 0, customer.name.substringBefore(' '), 1, false, c.get("pin")?.asString, true)
            if (c.has("pin")) customer.profiles += Profile(customer, 1, "Kids", 3, true, null, false)
            customers[customer.id] = customer
        }
    }

    // Test controls

    /** The store's receipt (purchase token) is paid: registering a purchase with it now succeeds. */
    fun markPurchasePaid(receipt: String) { paidReceipts += receipt }

    /** The customer enters the activation [code] on the website. */
    fun activateCode(code: String, email: String) {
        if (!codes.containsKey(code)) throw HttpError(404, "Unknown code")
        codes[code] = byEmail(email)?.id ?: throw HttpError(404, "Customer not found")
    }

    /** The customer opens the magic link mailed to [email]. */
    fun confirmMagicLink(email: String) {
        val id = byEmail(email)?.id ?: throw HttpError(404, "Customer not found")
        magicLinks.entries.filter { it.value == -id }.forEach { it.setValue(id) }
    }

    /** The last verification code mailed to [email]. */
    fun emailedCode(email: String): String? = outbox[email.lowercase()]

    /** The profile index an access token stands for. */
    fun profileIndexOf(access: String): Int? = tokens[access]?.profileIndex

    /** An access token for a customer's profile, as a sign-in would issue. */
    fun signIn(email: String, profileIndex: Int = 0): Token = issue(byEmail(email)!!, profileIndex)

    // Lookups

    fun byEmail(email: String?) = customers.values.firstOrNull { it.email.equals(email, ignoreCase = true) }

    fun customerFor(access: String?): Customer? = access?.let { tokens[it] }?.let { customers[it.customerId] }

    /** The profile the request's token stands for, if a valid token was sent. */
    fun viewerOrNull(req: Request): Profile? = req.token?.let { tokens[it] }?.let { t -> customers[t.customerId]?.profile(t.profileIndex) }

    fun viewer(req: Request, userParam: String = "user"): Profile {
        val customer = req.user(userParam)
        return customer.profile(tokens.getValue(req.token!!).profileIndex) ?: throw HttpError(401, "Unauthorized")
    }

    fun entitledProducts(customer: Customer?): Set<Long> = setOf(71L) + customer?.active()?.map { it.productId }.orEmpty()

    fun requireEntitled(req: Request, productIds: List<Long>) {
        if (71L in productIds) return
        if (entitledProducts(req.customer).none { it in productIds }) throw HttpError(403, "A purchase is required to watch this")
    }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    fun issue(customer: Customer, profileIndex: Int = 0): Token =
        Token(hex(20), hex(20), customer.id, profileIndex, now()).also { tokens[it.access] = it }

    /**
     * The reply says a token lasts 7200 seconds, but nothing in this stub compares createdAt with
     * that, so an access token keeps working until it is revoked, refreshed, or its customer or
     * profile is deleted; an OAuth server stops accepting a token once its expires_in has passed.
     */
    fun tokenJson(t: Token) = catalogue.json("access_token" to t.access, "token_type" to "Bearer", "expires_in" to 7200,
        "refresh_token" to t.refresh, "scope" to "public", "created_at" to t.createdAt.epochSecond, "user_id" to t.customerId.toString())

    fun customerJson(c: Customer) = catalogue.json("id" to c.id.toString(), "name" to c.name, "email" to c.email,
        "thumbnail" to catalogue.thumbnail("customers", c.id), "has_password" to (c.password != null),
        "subscriptions" to c.active().filter { catalogue.products[it.productId]?.get("type")?.asString == "subscription" }.map {
            catalogue.json("product_id" to it.productId, "status" to "active", "platform" to if (it.receipt == null) "web" else "android")
        })

    private fun purchaseJson(p: Purchase) = catalogue.product(catalogue.products.getValue(p.productId)).apply {
        val product = catalogue.products.getValue(p.productId)
        val type = product.get("purchase_type")?.asString ?: product["type"].asString.let { if (it == "free" || it == "tvod") "purchase" else it }
        add("purchase_info", catalogue.json("purchase_type" to type, "purchased_at" to p.purchasedAt.toString(),
            "expires_at" to p.expiresAt?.toString(), "rental_period" to product.get("rental_days")))
    }

    private fun customerWithToken(c: Customer, profileIndex: Int = 0) =
        catalogue.json("id" to c.id, "name" to c.name, "email" to c.email, "token" to tokenJson(issue(c, profileIndex)))

    // Purchases: the store receipt sent by the app must be paid before a product is granted.

    private fun receiptOf(req: Request): Pair<String, String?>? {
        val billing = req.body.getAsJsonObject("billing") ?: return null
        val receipt = listOf("purchase_token", "receipt_id", "token").firstNotNullOfOrNull { billing.get(it)?.asString }
            ?: throw HttpError(422, "The billing receipt has no token")
        return receipt to listOf("product_id", "sku").firstNotNullOfOrNull { billing.get(it)?.asString }
    }

    private fun grant(customer: Customer, receipt: String, sku: String?) {
        val product = catalogue.products.values.firstOrNull { it.get("sku")?.asString == sku }
            ?: catalogue.products.values.first { it.get("type").asString == "subscription" }
        val now = now()
        val days = product.get("rental_days")?.asLong ?: if (product["type"].asString == "subscription") 30 else null
        if (customer.purchases.none { it.receipt == receipt }) customer.purchases += Purchase(product["id"].asLong, receipt, now, days?.let { now.plusSeconds(it * 86400) })
    }

    private fun newCustomer(email: String, password: String?, name: String?): Customer {
        if (byEmail(email) != null) throw HttpError(422, "An account with this email already exists")
        if (!email.contains('@')) throw HttpError(422, "Email is invalid")
        return synchronized(this) { Customer(++nextCustomerId, email, name ?: email.substringBefore('@'), password) }.also {
            it.profiles += Profile(it, 0, it.name.substringBefore(' '), 1, false, null, true)
            customers[it.id] = it
        }
    }

    // Profiles

    private fun profileJson(p: Profile) = catalogue.json("index" to p.index, "name" to p.name, "profile_image_id" to p.imageId,
        "profile_image_url" to p.imageId?.let { catalogue.thumbnail("profile_pictures", it.toLong())["medium"] },
        "child_mode" to p.childMode, "default_created" to p.defaultCreated, "pin_locked" to (p.pin != null))

    private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun salt(c: Customer, secret: String): Any {
        val salt = hex(8)
        synchronized(c) { c.challenges += sha256(salt + secret) }
        return catalogue.json("salt" to salt)
    }

    /** A token from a verified challenge, good for 15 minutes. */
    private fun requireVerified(c: Customer, token: String?) {
        val at = token?.let { synchronized(c) { c.verified[it] } }
        if (at == null || at.plusSeconds(900).isBefore(now())) throw HttpError(401, "Verification required")
    }

    private fun profileOr404(c: Customer, req: Request) = c.profile(req.param("index").toIntOrNull() ?: -1) ?: throw HttpError(404, "Profile not found")

    private fun applyProfile(p: Profile, body: JsonObject) {
        body.get("name")?.asString?.let { if (it.isBlank()) throw HttpError(422, "Name can't be blank") else p.name = it.trim() }
        body.get("profile_image_id")?.asInt?.let { id -> if (catalogue.pictures.none { it["id"].asInt == id }) throw HttpError(422, "Unknown picture") else p.imageId = id }
        body.get("child_mode")?.asBoolean?.let { p.childMode = it }
    }

    private fun requestProfile(req: Request) = req.body.getAsJsonObject("profile") ?: req.body

    // Watchlist items are sent as video_id / collection_id / live_event_id, or as item_type + item_id.
    private fun itemRef(req: Request): String {
        val ref = listOf("video", "collection", "live_event").firstNotNullOfOrNull { k -> req.str("${k}_id")?.let { "$k:$it" } }
            ?: req.str("item_id")?.let { "${req.str("item_type") ?: req.str("type") ?: "video"}:$it" }
            ?: throw HttpError(422, "No item given")
        return ref.takeIf { catalogue.item(it, null) != null } ?: throw HttpError(404, "Item not found")
    }

    fun routes() = with(server) {
        // OAuth
        post("/oauth/codes") { _ ->
            val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
            codes[code] = 0
            catalogue.json("code" to code, "expires_in" to 600)
        }
        post("/oauth/token") { req ->
            when (req.str("grant_type")) {
                "password" -> {
                    val c = byEmail(req.str("username") ?: req.str("email"))
                    if (c?.password == null || c.password != req.str("password")) throw HttpError(401, "Invalid email or password")
                    tokenJson(issue(c))
                }
                "refresh_token" -> {
                    val old = tokens.values.firstOrNull { it.refresh == req.str("refresh_token") } ?: throw HttpError(401, "Invalid refresh token")
                    tokens.remove(old.access)
                    tokenJson(issue(customers.getValue(old.customerId), old.profileIndex))
                }
                "activation_code" -> {
                    val code = req.str("code")?.uppercase()
                    when (val id = codes[code]) {
                        null -> throw HttpError(404, "Unknown code")
                        0L -> throw HttpError(404, "authorization_pending")
                        else -> { codes.remove(code); tokenJson(issue(customers.getValue(id))) }
                    }
                }
                else -> throw HttpError(400, "unsupported_grant_type")
            }
        }
        post("/oauth/revoke") { req ->
            val token = req.str("token") ?: throw HttpError(400, "No token")
            tokens.remove(token) ?: tokens.values.firstOrNull { it.refresh == token }?.let { tokens.remove(it.access) }
            Unit
        }
        // Sign-in by email: a password, or a magic link for accounts without one (405, then poll the status URL).
        post("/authenticate") { req ->
            val c = byEmail(req.str("email")) ?: throw HttpError(404, "Customer not found")
            when {
                c.password == null || req.str("password") == null -> {
                    val key = hex(12)
                    magicLinks[key] = -c.id
                    println("[stand-in api] sign-in link for ${c.email}: /authenticate/link/$key")
                    Reply(405, catalogue.json("user" to customerJson(c), "status_url" to "/authenticate/status/$key"))
                }
                c.password != req.str("password") -> throw HttpError(401, "Invalid email or password")
                else -> catalogue.json("user" to customerJson(c), "token" to tokenJson(issue(c)))
            }
        }
        // The link mailed to the customer: following it signs the waiting app in.
        get("/authenticate/link/{key}") { req ->
            val id = magicLinks[req.param("key")] ?: throw HttpError(404, "Unknown link")
            magicLinks[req.param("key")] = kotlin.math.abs(id)
            Reply(200, "Signed in. You can go back to the app.", "text/plain")
        }
        get("/authenticate/status/{key}") { req ->
            val id = magicLinks[req.param("key")] ?: throw HttpError(404, "Unknown link")
            if (id < 0) throw HttpError(401, "pending")
            magicLinks.remove(req.param("key"))
            tokenJson(issue(customers.getValue(id)))
        }
        // Customers and purchases
        get("/customers/me") { req -> customerJson(req.customer) }
        get("/customers") { req -> customerJson(byEmail(req.query("email")) ?: throw HttpError(404, "Customer not found")) }
        post("/customers/purchase") { req ->
            val receipt = receiptOf(req)
            if (receipt != null && receipt.first !in paidReceipts) throw HttpError(402, "The store has not been paid for this purchase")
            val email = req.str("email")
            val signedIn = req.token?.let { customerFor(it) }
            val customer = signedIn ?: byEmail(email)?.also { if (it.password != null && it.password != req.str("password")) throw HttpError(401, "Invalid email or password") }
                ?: newCustomer(email ?: throw HttpError(422, "Email is required"), req.str("password"), req.str("name"))
            if (receipt != null) grant(customer, receipt.first, receipt.second)
            customerWithToken(customer)
        }
        post("/customers/restore") { req ->
            val receipt = receiptOf(req)?.first ?: throw HttpError(422, "No billing receipt")
            val customer = customers.values.firstOrNull { c -> c.purchases.any { it.receipt == receipt } } ?: throw HttpError(404, "No customer for this purchase")
            customerWithToken(customer)
        }
        delete("/customers/{user}") { req ->
            val c = req.user()
            customers.remove(c.id)
            tokens.values.removeIf { it.customerId == c.id }
            Unit
        }
        // The signed-in profile's lists and play states
        get("/users/{user}/watchlist") { req -> val v = viewer(req); page(req, catalogue.items(v.watchlist.reversed(), v)) }
        post("/users/{user}/watchlist") { req ->
            val v = viewer(req)
            val ref = itemRef(req)
            synchronized(v) { if (ref !in v.watchlist) v.watchlist += ref }
            Unit
        }
        delete("/users/{user}/watchlist") { req ->
            val v = viewer(req)
            if (!synchronized(v) { v.watchlist.remove(itemRef(req)) }) throw HttpError(404, "Not on the watchlist")
            Unit
        }
        get("/users/{user}/resume") { req ->
            val v = viewer(req)
            val started = synchronized(v) { v.playStates.filter { !it.value.completed && it.value.timecode > 0 }.entries.sortedByDescending { it.value.updatedAt } }
            page(req, started.mapNotNull { catalogue.item("video:${it.key}", v) })
        }
        get("/users/{user}/play_states") { req ->
            val v = viewer(req)
            val ids = req.queryAll("video_ids").map { it.toLong() }.ifEmpty { v.playStates.keys.toList() }
            page(req, ids.filter { catalogue.videos.containsKey(it) }.map { catalogue.playState(it, v) })
        }
        put("/users/{user}/play_states/{video}") { req ->
            val v = viewer(req)
            val id = req.id("video")
            val duration = catalogue.videos[id]?.get("duration")?.asLong ?: throw HttpError(404, "Video not found")
            val timecode = req.str("timecode")?.toDoubleOrNull()?.toLong() ?: throw HttpError(422, "No timecode")
            val completed = req.str("completed")?.toBoolean() ?: (duration > 0 && timecode >= duration * 95 / 100)
            synchronized(v) { v.playStates[id] = PlayState(timecode.coerceIn(0, maxOf(duration, timecode)), completed, now()) }
            catalogue.playState(id, v)
        }
        post("/users/{user}/reminders/{video}") { req ->
            val v = viewer(req)
            if (!catalogue.videos.containsKey(req.id("video"))) throw HttpError(404, "Video not found")
            synchronized(v) { v.reminders += req.id("video") }
            Unit
        }
        delete("/users/{user}/reminders/{video}") { req ->
            val v = viewer(req)
            if (!synchronized(v) { v.reminders.remove(req.id("video")) }) throw HttpError(404, "No reminder")
            Unit
        }
        get("/users/{user}/products") { req ->
            val c = req.user()
            val ids = req.queryAll("product_ids").map { it.toLong() }
            page(req, c.purchases.filter { ids.isEmpty() || it.productId in ids }.map(::purchaseJson))
        }
        // Profiles
        get("/sites/{site}/profile_pictures") { req ->
            catalogue.checkSite(req)
            catalogue.json("profile_pictures" to catalogue.pictures.map { p ->
                catalogue.json("id" to p["id"], "image_url" to catalogue.thumbnail("profile_pictures", p["id"].asLong)["medium"],
                    "position" to p["position"], "category" to p["category"], "site_id" to if (p.has("site")) catalogue.siteId else null)
            })
        }
        get("/users/{user}/profiles") { req ->
            val c = req.user()
            catalogue.json("profiles" to c.profiles.map(::profileJson), "max_user_created_profiles" to maxProfiles)
        }
        post("/users/{user}/profiles") { req ->
            val c = req.user()
            val body = requestProfile(req)
            if (c.askVerification) requireVerified(c, body.get("verification_token")?.asString)
            synchronized(c) {
                if (c.profiles.count { !it.defaultCreated } >= maxProfiles) throw HttpError(422, "You have reached the maximum number of profiles")
                val p = Profile(c, (c.profiles.maxOf { it.index }) + 1, "", 1, false, null, false)
                applyProfile(p, body)
                if (p.name.isEmpty()) throw HttpError(422, "Name can't be blank")
                c.profiles += p
                Reply(201, profileJson(p))
            }
        }
        post("/users/{user}/profiles/{index}") { req ->
            val c = req.user()
            val p = profileOr404(c, req)
            val body = requestProfile(req)
            val verified = body.get("verification_token")?.asString?.let { t -> runCatching { requireVerified(c, t) }.isSuccess } == true
            if (p.pin != null && !verified && req.str("pin") != p.pin) throw HttpError(403, "This profile is locked")
            synchronized(c) { applyProfile(p, body) }
            profileJson(p)
        }
        delete("/users/{user}/profiles/{index}") { req ->
            val c = req.user()
            val p = profileOr404(c, req)
            requireVerified(c, req.str("verification_token"))
            if (p.pin != null && req.str("pin") != null && req.str("pin") != p.pin) throw HttpError(403, "This profile is locked")
            if (p.defaultCreated) throw HttpError(422, "The main profile can't be deleted")
            synchronized(c) { c.profiles.remove(p) }
            tokens.values.removeIf { it.customerId == c.id && it.profileIndex == p.index }
            Unit
        }
        post("/users/{user}/profile/{index}/login") { req ->
            val c = req.user()
            val p = profileOr404(c, req)
            if (p.pin != null && req.str("pin") != p.pin) throw HttpError(401, "Wrong PIN. Please try again.")
            tokenJson(issue(c, p.index))
        }
        post("/users/{user}/profiles/{index}/pin") { req ->
            val c = req.user()
            val p = profileOr404(c, req)
            requireVerified(c, req.str("verification_token"))
            val pin = req.str("pin")
            if (pin != null && !pin.matches(Regex("\\d{4}"))) throw HttpError(422, "The PIN must be 4 digits")
            synchronized(c) { p.pin = pin }
            profileJson(p)
        }
        post("/users/{user}/verification/pin") { req ->
            val c = req.user()
            val pin = (c.profiles.first { it.defaultCreated }.pin) ?: throw HttpError(422, "No PIN is set")
            salt(c, pin)
        }
        post("/users/{user}/verification/email") { req ->
            val c = req.user()
            val code = "%06d".format(random.nextInt(1_000_000))
            outbox[c.email.lowercase()] = code
            println("[stand-in api] verification code for ${c.email}: $code")
            salt(c, code)
        }
        post("/users/{user}/verification") { req ->
            val c = req.user()
            val token = req.str("verification_token") ?: throw HttpError(401, "Verification failed")
            synchronized(c) {
                if (!c.challenges.remove(token)) throw HttpError(401, "Verification failed")
                c.verified[token] = now()
            }
            Unit
        }
        get("/users/{user}/profiles_settings") { req -> catalogue.json("ask_verification_for_new_profile" to req.user().askVerification) }
        put("/users/{user}/profiles_settings") { req ->
            val c = req.user()
            requireVerified(c, req.str("verification_token"))
            c.askVerification = req.str("ask_verification_for_new_profile")?.toBoolean() ?: throw HttpError(422, "No value")
            catalogue.json("ask_verification_for_new_profile" to c.askVerification)
        }
    }
}
