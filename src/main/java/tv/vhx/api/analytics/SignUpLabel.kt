package tv.vhx.api.analytics

/** Where a sign-up started, sent as the event's sign-up source. */
@Suppress("EnumEntryName")
enum class SignUpLabel { watchNow }
