package tv.vhx.api.analytics

/** The screens reported with screen events; [segmentValue] is the name sent (the constant's name, so valueOf reads it back). */
enum class Screen {
    NONE,
    BROWSE,
    SEARCH,
    METADATA_SEARCH,
    COLLECTION_DETAIL,
    VIDEO,
    LIVE_EVENT,
    PRODUCT_DETAIL,
    PARENTAL_GATE,
    UNAVAILABLE_GEOBLOCKED,
    LOGIN_SUCCESSFUL,
    ACCOUNT_CREATION,
    CHECKOUT,
    RETRY_REGISTRATION,
    ROADBLOCK;

    val segmentValue: String get() = name
}
