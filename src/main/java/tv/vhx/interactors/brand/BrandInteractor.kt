package tv.vhx.interactors.brand

import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.response.ProductsPage
import tv.vhx.util.Branded

/** The brand's site and how its pages are adjusted. */
object BrandInteractor {

    val siteApiClient: VimeoOTTApiClient.SiteApiClient get() = VimeoOTTApiClient.site(Branded.siteId)

    /** Asked for some products, the page keeps those alone, once each. */
    fun patchProductsPageIfNeeded(productIds: List<Long>, page: ProductsPage): ProductsPage =
        if (productIds.isEmpty()) page
        else ProductsPage(page.items.filter { it.id in productIds }.distinctBy { it.id }, page.pagination)
}
