/*
 * Stores an item reference under a caller's key prefix, so one Bundle can hold several, and turns
 * it back into an ItemContext by fetching the item again. putItemContext writes the class name, id
 * and parent. getTypedItemContext reads them, picks the API call by class, and pairs the result
 * with the same parent.
 */
package tv.vhx.ui

import android.os.Bundle
import androidx.core.os.BundleCompat
import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** Puts an item (its type and id, with the list it came from) in fragment arguments, and loads it back from the API. */
object FragmentBundleHelper {
    private const val ITEM_TYPE = "FragmentBundleHelper.ItemType"
    private const val ITEM_ID = "FragmentBundleHelper.ItemId"
    private const val PARENT = "FragmentBundleHelper.Parent"

    /**
     * For example, key "TvodGateFragment.item" stores the id under
     * "TvodGateFragment.item.FragmentBundleHelper.ItemId".
     */
    fun putItemContext(args: Bundle, key: String, itemContext: ItemContext<*>) {
        args.putString("$key.$ITEM_TYPE", itemContext.item.javaClass.name)
        args.putLong("$key.$ITEM_ID", itemContext.item.id)
        args.putParcelable("$key.$PARENT", itemContext.parent)
    }

    /** The item under [key], fetched as [strategy] says; null when the arguments hold none. */
    fun getTypedItemContext(
        args: Bundle,
        key: String,
        siteApiClient: VimeoOTTApiClient.SiteApiClient,
        strategy: VimeoOTTApiClient.FetchPriorityStrategy,
    ): Single<ItemContext<Item>>? {
        // Returns null instead of a Single when the type is missing or its class name cannot be
        // loaded.
        val type = args.getString("$key.$ITEM_TYPE")?.let { runCatching { Class.forName(it) }.getOrNull() } ?: return null
        // getLong gives 0 when no id was stored.
        val id = args.getLong("$key.$ITEM_ID")
        val parent = BundleCompat.getParcelable(args, "$key.$PARENT", ContextParent::class.java)
        // Any type that is not a collection, product or live event is fetched as a video. The live
        // event and video calls give streams, so only their first value is used, or an error if
        // there is none.
        val item: Single<out Item> = when {
            Collection::class.java.isAssignableFrom(type) -> siteApiClient.collection(id).get(strategy)
            OTTProduct::class.java.isAssignableFrom(type) -> siteApiClient.product(id).get(strategy)
            LiveEvent::class.java.isAssignableFrom(type) -> siteApiClient.liveEvent(id).get(strategy).firstOrError()
            else -> siteApiClient.video(id).get(strategy).firstOrError()
        }
        return item.map { ItemContext(it, parent) }
    }
}
