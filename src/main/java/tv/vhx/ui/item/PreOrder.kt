package tv.vhx.ui.item

import com.valrebex.player.ott.models.video.OttVideo
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Date
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.controllers.access.AccessController

/** The viewer holds this video only through products not released yet (pre-orders), so it can't play now. */
fun ItemContext<*>.isOnlyOnPreOrder(siteApiClient: VimeoOTTApiClient.SiteApiClient): Single<Boolean> {
    val unlocked = (item as? OttVideo)?.productIds.orEmpty().filter(AccessController::isProductUnlocked)
    if (unlocked.isEmpty()) return Single.just(false)
    return Observable.fromIterable(unlocked)
        .flatMapSingle { siteApiClient.product(it).get() }
        .all { product -> product.releaseDate?.after(Date()) == true }
}
