/*
 * Answers profile-related OkHttp requests locally with canned or in-memory JSON and passes every
 * other request on down the chain unchanged. intercept matches the encoded path and HTTP method
 * against the path regexes, gets a body and status code from a constant or a handler, and wraps
 * them in a synthetic HTTP/1.1 response. The create, update and login handlers parse the request
 * body as JSON and read or write the instance's profiles map, so their state lasts as long as that
 * interceptor instance. The GET list reply is a fixed string and does not read that map.
 */
package tv.vhx.api.client.remote.interceptors

import java.net.HttpURLConnection
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject

/**
 * Mocks `/users/{userId}/profiles*` and `/sites/{siteId}/profile_pictures` with
 * picsum.photos avatar URLs.
 */
class ProfileMockInterceptor : Interceptor {

    /**
     * Stored state of one profile; pin is kept only here and is never written into any response
     * body.
     */
    private data class MockProfile(
        val name: String,
        val imageUrl: String,
        val childMode: Boolean,
        val pinLocked: Boolean,
        val pin: String? = null
    )

    companion object {
        const val ENABLED = false

        /**
         * matches() must cover the whole encoded path, so "/users/9/profiles" hits PROFILES_PATH
         * while "/users/9/profiles/3" fails its "profiles$" ending and hits PROFILE_PATH instead;
         * the login pattern uses the singular "profile" segment.
         */
        private val PROFILES_PATH = Regex(""".*/users/.*/profiles$""")
        private val PROFILE_LOGIN_PATH = Regex(""".*/users/.*/profile/.*/login""")
        private val PROFILE_PATH = Regex(""".*/users/.*/profiles/[^/]+$""")
        private val PROFILE_PICTURES_PATH = Regex(""".*/sites/.*/profile_pictures""")

        /**
         * Keys 1 to 12 pair with the same image URLs as the ids in PROFILE_PICTURES, so an id
         * chosen from that list resolves to its picture; any other id yields null and the callers
         * fall back.
         */
        val PICTURE_URLS = mapOf(
            1 to "https://picsum.photos/seed/classic1/200/200",
            2 to "https://picsum.photos/seed/classic2/200/200",
            3 to "https://picsum.photos/seed/classic3/200/200",
            4 to "https://picsum.photos/seed/classic4/200/200",
            5 to "https://picsum.photos/seed/classic5/200/200",
            6 to "https://picsum.photos/seed/classic6/200/200",
            7 to "https://picsum.photos/seed/dropout1/200/200",
            8 to "https://picsum.photos/seed/dropout2/200/200",
            9 to "https://picsum.photos/seed/dropout3/200/200",
            10 to "https://picsum.photos/seed/dropout4/200/200",
            11 to "https://picsum.photos/seed/dropout5/200/200",
            12 to "https://picsum.photos/seed/dropout6/200/200",
        )

        /**
         * Served as-is for every list request, so profiles created or edited through this
         * interceptor never appear in it.
         */
        private const val PROFILES_LIST = """{
  "max_user_created_profiles": 5,
  "profiles": [
    {
      "index": 1,
      "name": "Garrus",
      "profile_image_url": "https://picsum.photos/seed/garrus/200/200",
      "child_mode": false,
      "default_created": true,
      "pin_locked": false
    },
    {
      "index": 2,
      "name": "Shepperd",
      "profile_image_url": "https://picsum.photos/seed/shepperd/200/200",
      "child_mode": false,
      "default_created": false,
      "pin_locked": false
    },
    {
      "index": 3,
      "name": "Kids",
      "profile_image_url": "https://picsum.photos/seed/kids/200/200",
      "child_mode": true,
      "default_created": false,
      "pin_locked": true
    }
  ]
}"""

        private const val SWITCH_PROFILE = """{
  "access_token": "mock_access_token_abc123",
  "token_type": "Bearer",
  "expires_in": 3600,
  "refresh_token": "mock_refresh_token_abc123",
  "scope": "public"
}"""

        private const val PROFILE_PICTURES = """[
  { "id": 1, "image_url": "https://picsum.photos/seed/classic1/200/200", "position": 1.0, "category": "The classics" },
  { "id": 2, "image_url": "https://picsum.photos/seed/classic2/200/200", "position": 2.0, "category": "The classics" },
  { "id": 3, "image_url": "https://picsum.photos/seed/classic3/200/200", "position": 3.0, "category": "The classics" },
  { "id": 4, "image_url": "https://picsum.photos/seed/classic4/200/200", "position": 4.0, "category": "The classics" },
  { "id": 5, "image_url": "https://picsum.photos/seed/classic5/200/200", "position": 5.0, "category": "The classics" },
  { "id": 6, "image_url": "https://picsum.photos/seed/classic6/200/200", "position": 6.0, "category": "The classics" },
  { "id": 7, "image_url": "https://picsum.photos/seed/dropout1/200/200", "position": 7.0, "category": "Dropout" },
  { "id": 8, "image_url": "https://picsum.photos/seed/dropout2/200/200", "position": 8.0, "category": "Dropout" },
  { "id": 9, "image_url": "https://picsum.photos/seed/dropout3/200/200", "position": 9.0, "category": "Dropout" },
  { "id": 10, "image_url": "https://picsum.photos/seed/dropout4/200/200", "position": 10.0, "category": "Dropout" },
  { "id": 11, "image_url": "https://picsum.photos/seed/dropout5/200/200", "position": 11.0, "category": "Dropout" },
  { "id": 12, "image_url": "https://picsum.photos/seed/dropout6/200/200", "position": 12.0, "category": "Dropout" }
]"""
    }

    // index → profile, seeded with initial profiles
    private val profiles = mutableMapOf(
        "1" to MockProfile("Garrus",  "https://picsum.photos/seed/garrus/200/200", childMode = false, pinLocked = false),
        "2" to MockProfile("Shepperd", "https://picsum.photos/seed/shepperd/200/200", childMode = false, pinLocked = false),
        "3" to MockProfile("Kids",    "https://picsum.photos/seed/kids/200/200", childMode = true, pinLocked = true, pin = "1111"),
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val path = request.url.encodedPath
        val method = request.method

        // Branches are tried in order and the first match wins; the else branch returns the real
        // network response directly and skips the builder below. DELETE returns an empty body with
        // 204 and leaves the profiles map untouched.
        val (bodyJson, code) = when {
            path.matches(PROFILES_PATH) && method == "GET"  -> PROFILES_LIST to HttpURLConnection.HTTP_OK
            path.matches(PROFILES_PATH) && method == "POST" -> profileCreatedResponse(request) to HttpURLConnection.HTTP_CREATED
            path.matches(PROFILE_LOGIN_PATH) && method == "POST" -> switchProfileResponse(request)
            path.matches(PROFILE_PATH) && method == "POST"  -> profileUpdatedResponse(request) to HttpURLConnection.HTTP_OK
            path.matches(PROFILE_PATH) && method == "DELETE" -> "" to HttpURLConnection.HTTP_NO_CONTENT
            path.matches(PROFILE_PICTURES_PATH) && method == "GET" -> PROFILE_PICTURES to HttpURLConnection.HTTP_OK
            else -> return chain.proceed(request)
        }

        // The status code comes from the chosen pair, but the message is always "OK" and the body
        // is always labelled application/json, even when it is empty.
        return Response.Builder()
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .code(code)
            .message("OK")
            .body(bodyJson.toResponseBody("application/json".toMediaType()))
            .build()
    }

    private fun profileUpdatedResponse(request: Request): String {
        val bodyJson = request.body?.let { body ->
            okio.Buffer().also { body.writeTo(it) }.readUtf8().let {
                runCatching { JSONObject(it) }.getOrNull()
            }
        }
        // The profile key is the last path segment, e.g. "/users/9/profiles/3" gives "3".
        val index = request.url.pathSegments.last()
        val existing = profiles[index]
        // Each field prefers the request body, then the stored profile, then a fixed default.
        val name = bodyJson?.optStringOrNull("name") ?: existing?.name ?: "Profile"
        val childMode = bodyJson?.optBooleanOrNull("child_mode") ?: existing?.childMode ?: false
        val imageId = bodyJson?.optIntOrNull("profile_image_id")
        // An id of 8 gives PICTURE_URLS[8]; 0, a negative id or 13 skip the map and keep the
        // stored URL, or, for an unknown index, build one seeded with the index.
        val imageUrl = imageId?.takeIf { it > 0 }?.let { PICTURE_URLS[it] } ?: existing?.imageUrl ?: "https://picsum.photos/seed/$index/200/200"

        // PIN handling:
        // - key absent  → no PIN change, preserve existing
        // - key present, non-empty → set/change PIN
        // - key present, empty     → remove PIN
        val pinPresent = bodyJson?.has("pin") == true && bodyJson.isNull("pin").not()
        // A key that is present but JSON null counts as absent here, so {"pin": null} keeps the
        // current PIN, while {"pin": ""} clears it and sets pinLocked to false.
        val pinValue = if (pinPresent) bodyJson.optStringOrNull("pin") else null
        val pinLocked = when {
            pinPresent -> !pinValue.isNullOrEmpty()
            else -> existing?.pinLocked ?: false
        }
        val pin = when {
            pinPresent && !pinValue.isNullOrEmpty() -> pinValue
            pinPresent -> null
            else -> existing?.pin
        }

        // Overwrites the entry or inserts a new one, so updating an unknown index creates a
        // profile under that key.
        profiles[index] = MockProfile(name, imageUrl, childMode, pinLocked, pin)
        return profileJson(index, name, imageUrl, childMode, pinLocked)
    }

    private fun profileCreatedResponse(request: Request): String {
        val bodyJson = request.body?.let { body ->
            okio.Buffer().also { body.writeTo(it) }.readUtf8().let {
                runCatching { JSONObject(it) }.getOrNull()
            }
        }
        // New profiles always get index 4
        val newIndex = "4"
        // optString and optBoolean fall back to the given defaults when the key is missing; a body
        // that failed to parse makes bodyJson null and uses the same defaults.
        val name = bodyJson?.optString("name", "New Profile") ?: "New Profile"
        val childMode = bodyJson?.optBoolean("child_mode", false) ?: false
        val imageUrl = bodyJson?.optIntOrNull("profile_image_id")
            ?.takeIf { it > 0 }
            ?.let { PICTURE_URLS[it] }
            ?: "https://picsum.photos/seed/newprofile/200/200"

        // Because the key is fixed, a second create replaces the first created profile rather than
        // adding another.
        profiles[newIndex] = MockProfile(name, imageUrl, childMode, false)
        return profileJson(newIndex, name, imageUrl, childMode, pinLocked = false)
    }

    private fun switchProfileResponse(request: Request): Pair<String, Int> {
        // Blocks the calling thread for 3000 ms before the body is read, so every login reply is
        // delayed by three seconds.
        Thread.sleep(3000)
        val bodyJson = request.body?.let { body ->
            okio.Buffer().also { body.writeTo(it) }.readUtf8().let {
                runCatching { JSONObject(it) }.getOrNull()
            }
        }
        // The profile index is the second-to-last path segment (before "login")
        val index = request.url.pathSegments.let { it.getOrNull(it.size - 2) }
        // A missing segment or an unknown index leaves profile null, and the request then skips
        // the PIN check and succeeds.
        val profile = index?.let { profiles[it] }
        
        // Only a profile that is both pin-locked and has a stored PIN is checked; an absent or
        // null "pin" in the body yields null, which never equals the stored PIN, so it gets 401.
        if (profile != null && profile.pinLocked && profile.pin != null) {
            val suppliedPin = bodyJson?.optStringOrNull("pin")
            if (suppliedPin != profile.pin) {
                return """{"error": "Wrong PIN. Please try again."}""" to 401
            }
        }
        return SWITCH_PROFILE to 200
    }

    /**
     * Private extension functions to read inputs safely
     */
    private fun JSONObject.optStringOrNull(key: String): String? =
        if (has(key) && !isNull(key)) getString(key) else null

    /**
     * Only a missing key or a JSON null yields null; any other value goes through getBoolean,
     * which throws JSONException when the value cannot be read as a boolean.
     */
    private fun JSONObject.optBooleanOrNull(key: String): Boolean? =
        if (has(key) && !isNull(key)) getBoolean(key) else null

    /**
     * getInt also accepts numeric strings such as "8", but throws JSONException for values that
     * cannot be converted.
     */
    private fun JSONObject.optIntOrNull(key: String): Int? =
        if (has(key) && !isNull(key)) getInt(key) else null

    /**
     * The name is escaped with JSONObject.quote, while index and imageUrl are inserted raw, so "3"
     * appears as the JSON number 3; default_created is always false.
     */
    private fun profileJson(index: String, name: String, imageUrl: String, childMode: Boolean, pinLocked: Boolean) = """
        {
          "index": $index,
          "name": ${JSONObject.quote(name)},
          "profile_image_url": "$imageUrl",
          "child_mode": $childMode,
          "default_created": false,
          "pin_locked": $pinLocked
        }
    """.trimIndent()
}
