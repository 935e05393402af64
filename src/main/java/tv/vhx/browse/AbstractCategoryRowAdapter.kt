/*
 * Shows a vertical list of category rows, each holding a nested adapter for its items. View types
 * are bit flags: a row's layout modifiers come from its collection, and item kinds sit in higher
 * bits ORed with the row's type. Binding a holder launches one coroutine on the given lifecycle
 * scope that loads the row's items source and submits each emitted list to the inner adapter.
 * Recycling cancels that coroutine, and payload binds refresh items without a full rebind.
 */
package tv.vhx.browse

import android.view.View
import androidx.annotation.CallSuper
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.isFeaturedCategoryCardStyle
import tv.vhx.api.models.collection.isSmallThumbSize
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.util.Device

/** Base [RecyclerView.Adapter] */
abstract class AbstractCategoryRowAdapter<VH : AbstractCategoryRowAdapter.ViewHolder>
  : ListAdapter<BrowseRow.CategoryRow, VH>(BrowseRow.CategoryRow.ItemCallback) {

  /**
   * categoryItemViewType is ORed into every item type, so the same item kind in differently styled
   * rows gets its own view type and recycled views.
   */
  abstract class RowItemsAdapter(
    val categoryItemViewType: Int
  ): ListAdapter<BrowseRowItem, ClearableItemViewHolder>(BrowseRowItem.ItemCallback) {

    /** Provides the adapter position of the row holding these items. */
    internal var rowIndexProvider: () -> Int = { RecyclerView.NO_POSITION }

    override fun onViewRecycled(holder: ClearableItemViewHolder) {
      holder.clear()
    }

    override fun getItemViewType(position: Int): Int {
      // Example: a SeeMoreRowItem in a row typed MODIFIER_STYLE_FEATURED or
      // MODIFIER_RATIO_VERTICAL yields (1 shl 26) or (1 shl 16) or 1.
      return when (getItem(position)) {
        is BrowseRowItem.ExtraRowItem -> ITEM_TYPE_EXTRA
        is BrowseRowItem.SeeMoreRowItem -> ITEM_TYPE_SEE_MORE
        is BrowseRowItem.RowItem,
        BrowseRowItem.Placeholder,
        -> ITEM_TYPE_DEFAULT
      }.or(categoryItemViewType)
    }
  }

  /** Each row holds a single [RowItemsAdapter] for its items. */
  abstract class ViewHolder(itemView: View) : ClearableItemViewHolder(itemView) {

    protected abstract val rowItemsAdapter: RowItemsAdapter
    /**
     * The single collecting coroutine for this holder; it is cancelled by clear() and before every
     * rebind.
     */
    private var job: Job? = null
    /**
     * Orientation and tablet flag from the previous bind; it stays null until the first bind, so
     * the first bind never forces an item refresh.
     */
    private var lastBoundWindow: Pair<Int, Boolean>? = null

    fun notifyBadgeConfigChanged() {
      notifyRowItemsConfigChanged()
    }

    fun notifyRowItemsConfigChanged() {
      // Notifies without a payload, so the inner adapter fully rebinds every item.
      rowItemsAdapter.notifyItemRangeChanged(0, rowItemsAdapter.itemCount)
    }

    @CallSuper
    override fun clear() {
      job?.cancel()
      // Remove previous media result: replace with placeholder if there are no items
      if (rowItemsAdapter.itemCount == 0) {
        // Placeholders go in only when the row is empty, so a row already showing items keeps them
        // until a new list arrives.
        rowItemsAdapter.submitList(placeholders)
      }
    }

    /**
     * @param lifecycleScope use the current lifecycle scope of the view (not the [itemView] coroutine scope of this holder).
     */
    @CallSuper
    open fun bind(row: BrowseRow.CategoryRow, lifecycleScope: LifecycleCoroutineScope) {
      // Keep item index reachable at any time as absoluteAdapterPosition changes.
      this.rowItemsAdapter.rowIndexProvider = { this@ViewHolder.absoluteAdapterPosition }
      val window = Device.orientation to Device.isTablet()
      if (lastBoundWindow != null && lastBoundWindow != window) {
        // Notify items that the window configuration changed
        notifyRowItemsConfigChanged()
      }
      lastBoundWindow = window
      // Only trigger one [job] at a time:
      // Long running asynchronous jobs are cancelled if present on recycling, to avoid obsolete binding (clear() + job.cancel()).
      job?.cancel()
      // A null itemsSource leaves the current list in place; otherwise load() runs first, then
      // each emission replaces the inner list until the job is cancelled.
      job = lifecycleScope.launch { row.itemsSource?.run { load(); flow.collect { rowItemsAdapter.submitList(it) } } }
    }
  }

  companion object {

    /**
     * Item kinds use bits 24, 25 and 26, and window flags use bits 30 and 31, clear of the
     * modifier bits below.
     */
    const val ITEM_TYPE_DEFAULT = 1 shl 24
    const val ITEM_TYPE_EXTRA = ITEM_TYPE_DEFAULT shl 1
    const val ITEM_TYPE_SEE_MORE = ITEM_TYPE_EXTRA shl 1
    const val ITEM_TYPE_WINDOW_TABLET = 1 shl 30
    const val ITEM_TYPE_ORIENTATION_VERTICAL = ITEM_TYPE_WINDOW_TABLET shl 1

    // Apply layout modifier for visual item view type
    const val MODIFIER_STYLE_FEATURED = 1 shl 16
    /**
     * Modifiers use bits 16 to 18, small size bit 8, and ratios bits 0 and 1, so they combine with
     * or and test with has.
     */
    const val MODIFIER_STYLE_FEATURED_CARD = MODIFIER_STYLE_FEATURED shl 1
    const val MODIFIER_HIDE_TITLE = MODIFIER_STYLE_FEATURED_CARD shl 1
    const val MODIFIER_SIZE_SMALL = 1 shl 8
    const val MODIFIER_RATIO_SQUARE = 2
    const val MODIFIER_RATIO_VERTICAL = 1

    val placeholders: List<BrowseRowItem.Placeholder> = buildList {
      repeat(10) { add(BrowseRowItem.Placeholder) }
    }

    /**
     * Example: a featured, small, square collection gives 65536 + 256 + 2 = 65794.
     */
    fun getItemViewType(collection: Collection): Int {
      val isFeatured = if (collection.isFeatured) MODIFIER_STYLE_FEATURED else 0
      val isFeaturedCard = if (collection.isFeaturedCategoryCardStyle) MODIFIER_STYLE_FEATURED_CARD else 0
      val shouldHideItemTitle = if (collection.hideItemTitle) MODIFIER_HIDE_TITLE else 0
      val isSmallThumb = if (collection.isSmallThumbSize) MODIFIER_SIZE_SMALL else 0
      val ratio = when (collection.thumbnailType) {
        ThumbnailType.VERTICAL_FEATURED,
        ThumbnailType.VERTICAL -> MODIFIER_RATIO_VERTICAL
        ThumbnailType.SQUARE -> MODIFIER_RATIO_SQUARE
        ThumbnailType.DEFAULT,
        null -> 0
      }
      return isFeatured.or(isFeaturedCard).or(shouldHideItemTitle).or(isSmallThumb).or(ratio)
    }

    /**
     * Example: small and square gives 0.5f, small with default ratio gives 0.65f, and anything not
     * small gives 1f whatever its ratio.
     */
    fun modifierSizeRatio(layoutModifiers: Int): Float {
      return when {
        layoutModifiers.has(MODIFIER_SIZE_SMALL) -> when {
          layoutModifiers.has(MODIFIER_RATIO_VERTICAL) -> 0.5f
          layoutModifiers.has(MODIFIER_RATIO_SQUARE) -> 0.5f
          else -> 0.65f
        }
        else -> 1f
      }
    }

    fun Int.has(mask: Int) = this.and(mask) != 0
    /**
     * The extension compiles to the same (Int, Int) signature, so this overload needs its own JVM
     * name.
     */
    @JvmName("hasMask") fun has(value: Int, mask: Int) = value.has(mask)

    const val INITIAL_PRE_FETCH_PHONE = 3
    const val INITIAL_PRE_FETCH_TABLET = 4
  }

  @CallSuper
  override fun onViewRecycled(holder: VH) {
    holder.clear()
  }

  /**
   * A row without a category gets type 0, meaning no modifiers.
   */
  override fun getItemViewType(position: Int): Int = when (val collection = getItem(position)?.category) {
    null -> 0
    else -> Companion.getItemViewType(collection)
  }

  @CallSuper
  override fun onBindViewHolder(holder: VH, position: Int, payloads: List<Any>) {
    when {
      // Badge changes are checked first; content changes only reload the items source, and any
      // other payload falls back to a full bind.
      payloads.contains("badge_config_change") -> holder.notifyBadgeConfigChanged()
      payloads.contains("content_change") -> getItem(position)?.itemsSource?.load()
      else -> onBindViewHolder(holder, position)
    }
  }
}
