/*
 * Shows a bought or rented product in Compose. The fragment reads the product id from its
 * arguments and passes it to PurchaseScreen, along with a click handler that opens the item in the
 * home activity. The screen loads the product and then its items, once per id. It shows a spinner
 * until the item list arrives, and the title and description stay empty while the product is
 * missing or failed to load.
 */
package tv.vhx.tvod

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.reactive.awaitLast
import tv.vhx.ModalBaseFragment
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.controllers.UserController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.AppTheme

/** A product the user bought or rented: its title and description, and the items it holds. */
class PurchaseFragment : ModalBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply {
            // When homeActivity is null, a click does nothing.
            setContent { AppTheme { PurchaseScreen(requireArguments().getLong(PRODUCT_ID)) { homeActivity?.openItem(it) } } }
        }

    companion object {
        private const val PRODUCT_ID = "PurchaseFragment.productId"

        /**
         * A fragment created any other way has null arguments, so requireArguments throws when the
         * view is built.
         */
        fun newInstance(id: Long) = PurchaseFragment().apply { arguments = bundleOf(PRODUCT_ID to id) }
    }
}

@Composable
private fun PurchaseScreen(productId: Long, onItemClick: (Item) -> Unit) {
    // Null means either not loaded or failed.
    var product by remember { mutableStateOf<OTTProduct?>(null) }
    // Null means the items are still loading; an empty list means loading ended with nothing to
    // show.
    var items by remember { mutableStateOf<List<Item>?>(null) }
    // Keyed on productId, so the loads rerun only for a different id. The item request waits for
    // the product request to finish. A failed product leaves product null, and a failed item
    // request gives an empty list, which ends the spinner with nothing listed.
    LaunchedEffect(productId) {
        product = runCatching { UserController.withUserApiClientAsync { getPurchasedOTTProduct(productId) } }.getOrNull()
        // awaitLast takes the final value the stream emits. An empty stream throws, which also
        // falls back to an empty list.
        items = runCatching { BrandInteractor.siteApiClient.product(productId).items(forceUpdate = true).awaitLast().items }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        Text(product?.title.orEmpty(), color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
        Text(product?.description.orEmpty(), Modifier.padding(vertical = 8.dp), color = MaterialTheme.colorScheme.onBackground)
        // Copied into a local so the smart cast to non-null works on the delegated state.
        val shown = items
        if (shown == null) CircularProgressIndicator(Modifier.padding(24.dp))
        else LazyColumn(Modifier.fillMaxWidth()) {
            // The class name keeps keys distinct when items of different types share an id, for
            // example "Video:12" and "Collection:12".
            items(shown, key = { "${it.javaClass.simpleName}:${it.id}" }) { item ->
                Text(item.title.orEmpty(), Modifier.fillMaxWidth().clickable { onItemClick(item) }.padding(vertical = 12.dp),
                     color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}
