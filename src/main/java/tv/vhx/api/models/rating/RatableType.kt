package tv.vhx.api.models.rating

/** The kinds of item that can be rated; [apiValue] names them in the ratings API paths. */
enum class RatableType(val apiValue: String) {
    VIDEO("video"),
    COLLECTION("collection"),
    PRODUCT("product")
}
