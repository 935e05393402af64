package tv.vhx.browse

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.getOverlayAssets
import tv.vhx.databinding.BrowseRowBinding
import tv.vhx.extension.setPadding
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device

open class CategoryRowAdapter(
    private val lifecycleScope: LifecycleCoroutineScope,
    private val recycledViewPool: RecyclerView.RecycledViewPool = RecyclerView.RecycledViewPool(),
    private val onTitleClick: ((ItemContext<Item>) -> Unit),
    private val onItemSelected: ((ItemContext<Item>, Int) -> Unit)
) : AbstractCategoryRowAdapter<CategoryRowAdapter.ViewHolder>() {

    /**
     * Let the [AbstractCategoryRowAdapter] handle the changing category data
     * and give it ViewHolders to handle item data
     */
    override fun onCreateViewHolder(parent: ViewGroup, itemViewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val rowBinding = BrowseRowBinding.inflate(inflater, parent, false)

        return ViewHolder(
            rowBinding = rowBinding,
            categoryItemViewType = itemViewType,
            sharedViewPool = recycledViewPool,
            lifecycleScope = lifecycleScope,
            onItemSelected = onItemSelected
        )
    }

    /**
     * When binding the [ViewHolder], let it handle binding its category row bindings
     * and then bind the click listener for the row title.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        getItem(position)?.let { holder.bind(it, lifecycleScope) }
        holder.rowBinding.rowTitle.setOnClickListener {
            // Reads the position when the click happens, not the one seen at bind, so the listener
            // follows the row after items move.
            getItem(holder.bindingAdapterPosition)?.let { categoryRow ->
                onTitleClick.invoke(ItemContext(categoryRow.category))
            }
        }
    }

    /**
     * [AbstractCategoryRowAdapter.ViewHolder] for a [BrowseRow.CategoryRow] to configure
     * the RecyclerView with its own [CategoryRowItemsAdapter]
     *
     * @param rowBinding ViewHolder layout
     * @param categoryItemViewType Item view type to show items in the content list
     * @param sharedViewPool Shared view pool across items in the RecyclerView
     * @param lifecycleScope Lifecycle scope for launching coroutines
     * @param onItemSelected Click listener to passthrough on row content click
     */
    class ViewHolder(
        val rowBinding: BrowseRowBinding,
        categoryItemViewType: Int,
        sharedViewPool: RecyclerView.RecycledViewPool,
        val lifecycleScope: LifecycleCoroutineScope,
        val onItemSelected: ((ItemContext<Item>, Int) -> Unit)

    ) : AbstractCategoryRowAdapter.ViewHolder(rowBinding.root) {

        /*
         * Set up the adapter for the row's content list here where we have access
         * to the child item click callback.
         *
         * To prevent recyclerview from calling bind before adapter is set in the init
         * block, initialize these properties where they're declared.
         */
        private var overlayAssets: List<Overlay.Asset>? = null

        /**
         * The lambda reads overlayAssets on every call, so it always sees the list set by the
         * latest bind.
         */
        override val rowItemsAdapter: CategoryRowItemsAdapter = CategoryRowItemsAdapter(
            categoryItemViewType = categoryItemViewType,
            onItemSelected = onItemSelected,
            provideOverlayForPosition = { position -> overlayAssets?.getOrNull(position) }
        )

        /**
         * Let Android invoke this once immediately after creating ViewHolders.
         *
         * Set the recycledViewPool to all row RecyclerViews.
         * Set the fixed size as we update the entire item on diffs
         * Set whether to recycle children when detached from the window
         */
        init {
            rowBinding.apply {
                rowList.adapter = rowItemsAdapter
                rowList.setHasFixedSize(true)
                // Every row uses the same pool, so item views made for one row can be reused by
                // another row with the same view type.
                rowList.setRecycledViewPool(sharedViewPool)
                (rowList.layoutManager as LinearLayoutManager).apply {
                    // When a row's list leaves the window, its item views go back to the shared
                    // pool instead of staying held by that row.
                    recycleChildrenOnDetach = true
                }
            }
            // Also applied here so the row has its padding before its first bind.
            applyRowLayout()
        }

        /**
         * On every bind, we'll need to apply dynamic padding and initial prefetch to the
         * [LinearLayoutManager] because of displays and orientation changes, so apply them
         * here.
         */
        fun applyRowLayout() {
            val resources = itemView.context.resources
            val isTablet = Device.isTablet()
            val horizontalMarginPixels = resources.getDimensionPixelSize(
                if (isTablet) R.dimen.tablet_browse_padding else R.dimen.phone_browse_padding
            )

            rowBinding.rowTitle.setPadding(start = horizontalMarginPixels, end = horizontalMarginPixels)

            // The list padding is the title margin minus each item's own padding, so item content
            // lines up with the title. For example, a 24px margin and 8px item padding give 16px.
            val dividerPadding = horizontalMarginPixels - resources.getDimensionPixelSize(R.dimen.browse_item_padding)
            rowBinding.rowList.setPadding(start = dividerPadding, end = dividerPadding)

            (rowBinding.rowList.layoutManager as LinearLayoutManager).initialPrefetchItemCount = if (Device.isTablet()) 4 else 3
        }

        /*
         * Bind the overlay assets, row data and title
         */
        override fun bind(categoryRow: BrowseRow.CategoryRow, lifecycleScope: LifecycleCoroutineScope) {
            // Set before super.bind so any child bound during it gets this row's overlays, not the
            // previous row's.
            overlayAssets = getOverlayAssets(categoryRow.category)
            super.bind(categoryRow, lifecycleScope)
            applyRowLayout()
            rowBinding.rowTitle.text = categoryRow.category.title
        }

        /*
         * Let the item adapter handle clearing row data
         */
        override fun clear() {
            super.clear()
            // Dropping the overlays stops a recycled holder from passing another row's assets to
            // its items.
            overlayAssets = null
            rowBinding.rowTitle.text = null
        }
    }

    companion object {
        /**
         * Sets the aspect ratio of targetView inside root. Modifier 1 gives 2:3 (written as
         * "0.6666667") and 2 gives square. Null or any other value leaves the constraints
         * untouched.
         */
        fun applyRatioModifier(root: ConstraintLayout, targetView: View, modifier: Int?) {
            val ratio: Float? = when (modifier) {
                null -> null
                1 -> 2f / 3f
                2 -> {
                    1f
                }

                else -> null
            }

            ratio?.let { radio ->
                ConstraintSet().apply {
                    // Cloning copies root's current constraints, so applying the set changes only
                    // the ratio.
                    clone(root)
                    setDimensionRatio(targetView.id, radio.toString())
                }.also {
                    it.applyTo(root)
                }
            }
        }
    }
}
