/*
 * Shows the Lists tab as a Compose screen hosted by the fragment. A top-level property builds one
 * title and loader pair per list from the user's managers. ListsScreen reads those pairs off the
 * main thread and then runs the selected tab's loader each time the tab changes. No pairs means
 * the user is signed out, and a failed load shows as an empty list. Item clicks go back to the
 * fragment, which opens the item through the home activity, or does nothing without one.
 */
package tv.vhx.lists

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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valrebex.player.ott.models.Item
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.rx2.await
import kotlinx.coroutines.withContext
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.controllers.UserController
import tv.vhx.ui.AppTheme

/** The Lists tab: the user's My List and purchases, one at a time under a tab row. */
class ListsFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(inflater.context).apply { setContent { AppTheme { ListsScreen(::openItem) } } }

    /** Opens the item's page. */
    private fun openItem(item: Item) = homeActivity?.openItem(item)
}

/** The lists of the signed-in user: My List and purchases, through their managers. */
private val lists: List<Pair<String, suspend () -> List<Item>>>
    get() {
        // Any missing manager or API client gives an empty list, which the screen shows as the
        // signed-out message.
        val myList = UserController.myListManager ?: return emptyList()
        val purchases = UserController.purchasesManager ?: return emptyList()
        val myListApi = UserController.withUserApiClient { myListApi } ?: return emptyList()
        // Titles are read with blockingGet, so this getter is read on Dispatchers.IO. The loaders
        // run later, each awaiting its Rx call on the io scheduler.
        return listOf(
            myList.asyncCollection.blockingGet().title.orEmpty() to { myListApi.items().subscribeOn(Schedulers.io()).await().items },
            purchases.asyncCollection.blockingGet().title.orEmpty() to { purchases.purchasesApi.items().subscribeOn(Schedulers.io()).await().items },
        )
    }

@Composable
private fun ListsScreen(onItemClick: (Item) -> Unit) {
    // Starts at null, which shows a spinner, and is set once the pairs are built. Null, meaning
    // loading, is kept apart from empty, meaning signed out.
    val lists = produceState<List<Pair<String, suspend () -> List<Item>>>?>(null) { value = withContext(Dispatchers.IO) { lists } }.value
    // The tab index survives recreation; the items don't and are loaded again.
    var selected by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on the tab, so switching tabs resets to null and shows the spinner instead of the
    // previous tab's items.
    var items by remember(selected) { mutableStateOf<List<Item>?>(null) }
    // Restarts on a tab or lists change, cancelling the running load. A thrown load gives an empty
    // list, shown as the empty message.
    LaunchedEffect(selected, lists) {
        items = lists?.getOrNull(selected)?.let { (_, load) -> runCatching { load() }.getOrDefault(emptyList()) }
    }
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(16.dp)) {
        if (lists == null) {
            CircularProgressIndicator(Modifier.padding(24.dp))
            return@Column
        }
        if (lists.isEmpty()) {
            Text(stringResource(R.string.lists_signed_out), color = MaterialTheme.colorScheme.onBackground)
            return@Column
        }
        RoundedCornersTabRow(tabs = lists.map { it.first }, selectedTabIndex = selected, onTabSelected = { selected = it })
        val shown = items
        when {
            shown == null -> CircularProgressIndicator(Modifier.padding(24.dp))
            shown.isEmpty() -> Text(stringResource(R.string.lists_empty), Modifier.padding(vertical = 24.dp), color = MaterialTheme.colorScheme.onBackground)
            else -> LazyColumn(Modifier.fillMaxWidth().padding(top = 16.dp)) {
                // Class name plus id keeps keys apart for items of different types that share an
                // id, e.g. "Video:5" and "Collection:5".
                items(shown, key = { "${it.javaClass.simpleName}:${it.id}" }) { item ->
                    Text(item.title.orEmpty(), Modifier.fillMaxWidth().clickable { onItemClick(item) }.padding(vertical = 12.dp),
                         color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleMedium)
                }
            }
        }
    }
}
