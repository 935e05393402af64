package tv.vhx.api.models

/** The stores a subscription can be bought in: its id in the API and the store's account name. */
enum class SubscriptionPlatform(val platform: String, val accountName: String) {
    ANDROID("android", "Google Play"),
    FIRE_TV("amazon_fire_tv", "Amazon"),
    FIRE_TABLET("amazon_fire_tablet", "Amazon"),
    IOS("ios", "Apple"),
    ROKU("roku", "Roku"),
    WEB("web", "web")
}
