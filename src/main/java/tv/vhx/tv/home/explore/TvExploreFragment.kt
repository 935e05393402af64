/*
 * Hosts the Compose explore screen inside a view layout. A view model built from the three explore
 * repositories feeds ExploreScreen. A failed load puts TvErrorFragment into its own container, and
 * a later successful load takes it away. Card and "View all" clicks leave through the host
 * activity's navigateTo, either to an item's details or to a paged grid of the collection.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import tv.vhx.R
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.TvErrorFragment
import tv.vhx.tv.home.explore.data.CollectionItemsRepository
import tv.vhx.tv.home.explore.data.ContentHubRepository
import tv.vhx.tv.home.explore.data.ProductRepository
import tv.vhx.tv.home.explore.ui.BrowseViewModel
import tv.vhx.tv.home.explore.ui.ExploreScope
import tv.vhx.tv.home.explore.ui.ExploreScreen
import tv.vhx.ui.TvAppTheme
import androidx.leanback.app.TvItemsGridFragment
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.details.navigateTo
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.ui.item.ItemContext

/** The TV home's first screen: the Compose explore, with the error screen over it while loading fails. */
class TvExploreFragment : Fragment() {

    /**
     * Scoped to this fragment, so the model and its flows outlive a rebuilt view; the factory
     * builds the repositories directly.
     */
    private val model: BrowseViewModel by viewModels {
        viewModelFactory { initializer { BrowseViewModel(ContentHubRepository(), CollectionItemsRepository(), ProductRepository()) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_explore, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.explore_compose).setContent {
            TvAppTheme {
                // Both callbacks may run many times. The retry given to onLoadFailed is the
                // model's reload when the hub list fails, or the paging retry when the categories
                // fail. onLoaded removes whatever error screen is showing.
                ExploreScope(model, ::openItem, ::openCollection).ExploreScreen(
                    onLoadFailed = { retry ->
                        showErrorFragment<TvErrorFragment>(R.id.explore_error, { it.stopLoading() }, retry)
                    },
                    onLoaded = { removeErrorFragment(null) },
                )
            }
        }
    }

    /** A card opens its item's details. */
    private fun openItem(itemContext: ItemContext<*>) {
        // Does nothing once the fragment is detached, since activity is then null.
        activity?.navigateTo(ItemRouter(Screen.BROWSE).getTargetFor(itemContext))
    }

    /** "View all" opens the row's collection as a grid. */
    private fun openCollection(collection: Collection) {
        // The grid pages the collection through the Collection content type, keyed by its id and
        // with no ordering.
        val grid = TvItemsGridFragment.newInstance(ItemContext(collection), collection.title, Screen.BROWSE, ItemsPagingSourceFactory.ContentType.Collection(collection.id))
        activity?.navigateTo(tv.vhx.navigation.NavigationTarget.Screen(grid))
    }
}
