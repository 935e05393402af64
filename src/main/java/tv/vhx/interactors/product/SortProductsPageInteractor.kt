package tv.vhx.interactors.product

import tv.vhx.api.response.ProductsPage

/** Products in the order they were asked for; any others after them. */
object SortProductsPageInteractor {

    fun sort(productIds: List<Long>, page: ProductsPage): ProductsPage =
        ProductsPage(page.items.sortedBy { productIds.indexOf(it.id).takeIf { i -> i >= 0 } ?: productIds.size }, page.pagination)
}
