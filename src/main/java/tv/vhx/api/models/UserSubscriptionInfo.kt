package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** The signed-in user's subscription: the store it was bought in (a [SubscriptionPlatform.platform]). */
data class UserSubscriptionInfo(@SerializedName("subscription_source") val subscriptionSource: String?)
