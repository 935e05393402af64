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

/** The TV home's first screen: the Compose explore, with the error screen over it while loading fails. */
class TvExploreFragment : Fragment() {

    private val model: BrowseViewModel by viewModels {
        viewModelFactory { initializer { BrowseViewModel(ContentHubRepository(), CollectionItemsRepository(), ProductRepository()) } }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_tv_explore, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ComposeView>(R.id.explore_compose).setContent {
            TvAppTheme {
                ExploreScope(model).ExploreScreen(
                    onLoadFailed = { retry ->
                        showErrorFragment<TvErrorFragment>(R.id.explore_error, { it.stopLoading() }, retry)
                    },
                    onLoaded = { removeErrorFragment(null) },
                )
            }
        }
    }
}
