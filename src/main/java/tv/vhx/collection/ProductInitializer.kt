package tv.vhx.collection

import tv.vhx.api.models.Product
import tv.vhx.branded.BrandedManager

/** The product a screen shows when it is given none: the branded app's own. */
object ProductInitializer : () -> Product {
    override fun invoke(): Product = BrandedManager.brandedProduct
}
