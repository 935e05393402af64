/*
 * Shows the filter screen over the search view model shared at activity scope. When the view is
 * made it requests options for each known filter, then lists every filter's title followed by its
 * options as checkable rows. Tapping a row or its box toggles the option in the model, which
 * reruns the search; the clear button empties the whole selection.
 */
package tv.vhx.search.filter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.search.SearchViewModel
import tv.vhx.ui.AppTheme

/** Narrows the search: each filter the site offers with its options; ticking one searches again. */
class SearchFiltersFragment : BaseFragment() {

    /**
     * Scoped to the activity, so selections stay on the same model instance across this screen and
     * other users of it.
     */
    private val model: SearchViewModel by activityViewModels()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Runs each time the view is created, reloading options for the filters already fetched.
        model.filters.value.forEach(model::loadFilterOptions)
        return ComposeView(inflater.context).apply {
            setContent {
                AppTheme {
                    // Options and selection are collected, so arriving pages and toggles recompose
                    // the list.
                    val options by model.filterOptions.collectAsState()
                    val selected by model.selectedFilters.collectAsState()
                    Surface(Modifier.fillMaxSize().statusBarsPadding()) {
                        LazyColumn {
                            item {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(stringResource(R.string.search_filters), Modifier.weight(1f).padding(16.dp), style = MaterialTheme.typography.titleLarge)
                                    TextButton(model::clearFilters) { Text(stringResource(R.string.search_filters_clear)) }
                                }
                            }
                            // The filter list is read as it stands, not observed; each filter gets
                            // a title item followed by its options.
                            model.filters.value.forEach { filter ->
                                item { Text(filter.title ?: filter.key, Modifier.padding(16.dp, 12.dp), style = MaterialTheme.typography.titleMedium) }
                                items(options[filter].orEmpty()) { option ->
                                    val checked = option in selected[filter].orEmpty()
                                    // The row and the checkbox call the same toggle, so either one
                                    // flips the option.
                                    Row(Modifier.fillMaxWidth().clickable { model.toggleFilterOption(filter, option) }.padding(horizontal = 16.dp),
                                        verticalAlignment = Alignment.CenterVertically) {
                                        // An option without a title shows its value.
                                        Text(option.title ?: option.value, Modifier.weight(1f))
                                        Checkbox(checked, { model.toggleFilterOption(filter, option) })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
