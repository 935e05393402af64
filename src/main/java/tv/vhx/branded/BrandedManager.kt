package tv.vhx.branded

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.util.Branded

/** The branded app's product: the brand's site and its subscription. */
object BrandedManager {
    val brandedProduct: Product get() = Product(Branded.productId, Branded.siteId, Branded.appName)
}

val VimeoOTTApiClient.brandedProductApiClient: VimeoOTTApiClient.SiteApiClient get() = product(BrandedManager.brandedProduct)
