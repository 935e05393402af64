package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.reactive.awaitLast
import kotlinx.coroutines.rx2.await
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import tv.vhx.controllers.access.AccessController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/** An item's calls to action: play (resume or start over) when the viewer may watch; otherwise the gate: subscribe and sign in, or buy. */
object CallToActionFactory {
    /** [selectedSeasonId]: the season of a series the viewer picked, where its calls to action start. */
    data class Config(val selectedSeasonId: Long)

    suspend fun create(itemContext: ItemContext<*>, config: Config? = null): List<CallToAction> {
        val site = BrandInteractor.siteApiClient
        val item: Item = itemContext.item
        // The purchases the server reports are stored on the device, where the access checks read them.
        runCatching { UserController.withUserApiClientAsync { purchasesApi.items().await() } }
        if (item is OTTProduct) {
            if (AccessController.isProductUnlocked(item.id)) return emptyList()
            return if (item.type == "subscription") gate() else listOf(CallToAction.Purchase(CallToAction.ProductAccessInfo(item.id, isAvailable = true)))
        }
        if (item is LiveEvent) {
            val latest = item.latestVideo ?: return emptyList()
            if (!AccessController.canWatch(ItemContext(site.video(latest.id).get().await()))) return gate()
            return if (latest.status == LiveStatus.STARTED) listOf(CallToAction.WatchLive) else emptyList()
        }
        val (video, parent) = when (item) {
            is Collection -> {
                val source = config?.selectedSeasonId?.let { site.collection(it).get().await() } ?: item
                (site.collection(source.id).resume().await().items.firstOrNull() ?: firstVideo(source) ?: return emptyList()) to
                    ContextParent.Collection.Canonical(source)
            }
            is Video -> item to itemContext.parent
            else -> return emptyList()
        }
        if (!AccessController.canWatch(ItemContext(video))) return gate()
        val context = ItemContext<OttVideo>(video, parent)
        val resumeAt = runCatching { site.video(video.id).playState().await() }.getOrNull()
        return if (resumeAt != null && resumeAt.timeCode > 0 && !resumeAt.completed) {
            listOf(CallToAction.ResumeWatching(context), CallToAction.StartOver(context))
        } else {
            listOf(CallToAction.StartWatching(context))
        }
    }

    /** The collection's first video (a series': its first season's), where a viewer with no resume point starts. */
    private suspend fun firstVideo(collection: Collection): Video? {
        val items = BrandInteractor.siteApiClient.collection(collection.id).items(1, 10, forceUpdate = true).awaitLast().items
        return items.filterIsInstance<Video>().firstOrNull() ?: items.filterIsInstance<Collection>().firstOrNull()?.let { firstVideo(it) }
    }

    private fun gate(): List<CallToAction> = when {
        VHXApplication.preferences.isLoggedIn -> listOf(CallToAction.Subscribe)
        Branded.disableSignUp -> listOf(CallToAction.Login)
        else -> listOf(CallToAction.Subscribe, CallToAction.Login)
    }
}
