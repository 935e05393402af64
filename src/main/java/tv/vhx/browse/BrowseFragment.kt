/*
 * Builds the Browse tab as one RecyclerView that stacks three adapters: the featured carousel, the
 * continue-watching row and the paged category rows. The view model feeds them through flows
 * collected in the view lifecycle scope. The category rows pass through an AsyncPagingDataDiffer,
 * and each of its updates republishes a full snapshot to a plain list adapter. Taps in any row
 * lead to openItem, which asks the home activity to open the item.
 */
package tv.vhx.browse

import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.paging.AsyncPagingDataDiffer
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

/** The Browse tab: featured carousel, continue watching, then the site's categories page by page. */
class BrowseFragment : BaseFragment() {

    private val model: BrowseContentViewModel by viewModels { BrowseContentViewModel.Factory(Branded.siteId, null) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(ContextThemeWrapper(inflater.context, R.style.BrowseTheme)).apply {
            id = R.id.browse_list
            layoutManager = LinearLayoutManager(context)
            setBackgroundResource(R.color.dark_background)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val scope = viewLifecycleOwner.lifecycleScope
        // One shared view pool lets the resume and category rows reuse each other's inner row
        // views; the featured carousel does not use it.
        val pool = RecyclerView.RecycledViewPool()
        val featured = FeaturedCategoryRowAdapter(scope) { item, _ -> openItem(item) }
        val resume = CategoryRowAdapter(scope, pool, ::openItem) { item, _ -> openItem(item) }
        // Declared before it is assigned because both the adapter below and the update callback
        // refer to it.
        lateinit var differ: AsyncPagingDataDiffer<BrowseRow.CategoryRow>
        val categories = object : CategoryRowAdapter(scope, pool, ::openItem, { item, _ -> openItem(item) }) {
            override fun onBindViewHolder(holder: ViewHolder, position: Int) {
                // Reading the row through the differ lets paging load the next page near the end.
                differ.getItem(position)
                super.onBindViewHolder(holder, position)
            }
        }
        differ = AsyncPagingDataDiffer(BrowseRow.CategoryRow.ItemCallback, object : ListUpdateCallback {
            // Every change, whatever its range, resubmits the whole loaded snapshot;
            // snapshot().items holds only loaded rows, so positions count loaded rows only.
            fun publish() = categories.submitList(differ.snapshot().items)
            override fun onInserted(position: Int, count: Int) = publish()
            override fun onRemoved(position: Int, count: Int) = publish()
            override fun onMoved(fromPosition: Int, toPosition: Int) = publish()
            override fun onChanged(position: Int, count: Int, payload: Any?) = publish()
        })
        (view as RecyclerView).adapter = ConcatAdapter(featured, resume, categories)
        // Rows inserted above the first one shown stay above it: when the categories come first, Browse shows the top once the
        // carousel is in, until the user drags the list.
        var scrolledByUser = false
        view.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) scrolledByUser = true
            }
        })
        // When the carousel goes from empty to filled, the list jumps back to the top so the new
        // rows above the categories come into view, unless the user has already dragged.
        fun showFeatured(rows: List<BrowseRow.CategoryRow>?) {
            val inserting = featured.itemCount == 0
            featured.submitList(rows) { if (inserting && !scrolledByUser) view.scrollToPosition(0) }
        }
        scope.launch {
            // Signed out there is no continue-watching row to wait for.
            if (UserController.resumeManager == null) model.getFeaturedRowFlow().collect(::showFeatured)
            else model.getHeaderRowsFlow().collect { rows ->
                showFeatured(rows.featured)
                resume.submitList(rows.resume)
            }
        }
        // collectLatest drops the older paging stream when a newer one arrives, because submitData
        // suspends for as long as each stream lasts.
        scope.launch { model.getCategoriesFlow().collectLatest(differ::submitData) }
        // Refetches the continue-watching row each time the view is created.
        model.reloadResumeRow()
    }

    /** Opens the item's page. */
    private fun openItem(itemContext: ItemContext<Item>) {
        // Does nothing when homeActivity is null.
        homeActivity?.openItem(itemContext.item)
    }
}
