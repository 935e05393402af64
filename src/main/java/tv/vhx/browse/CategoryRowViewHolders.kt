/*
 * Binds browse row cells to their data. Each holder sizes its root from the row's layout
 * modifiers, which are packed into the view type, once in init, so a holder is tied to the view
 * type it was created for. bind then fills in text, images and badges. clear empties the views
 * again, so a recycled holder shows nothing from its last item. The item cell picks its subtitle,
 * duration, progress and live badge by the kind of item it gets.
 */
package tv.vhx.browse

import android.view.View
import androidx.core.view.isVisible
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ExtraFile
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.getFormattedSubtitle
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.getFormattedDuration
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_HIDE_TITLE
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.MODIFIER_RATIO_VERTICAL
import tv.vhx.browse.AbstractCategoryRowAdapter.Companion.has
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.databinding.BrowseExtraFileItemBinding
import tv.vhx.databinding.BrowseItemBinding
import tv.vhx.databinding.SeeMoreCellBinding
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.imaging.loadImage

/** Sizes a row cell by the row's layout modifiers in [itemViewType]. */
private fun View.applyCellSize(itemViewType: Int) {
    // The base width from resources is scaled by the ratio the modifiers ask for and truncated to
    // whole pixels.
    layoutParams.width = (resources.getDimensionPixelSize(tv.vhx.R.dimen.browse_item_width) *
        AbstractCategoryRowAdapter.modifierSizeRatio(itemViewType)).toInt()
}

/** A row cell for a video, collection, live event or product. */
class CategoryRowItemViewHolder(val binding: BrowseItemBinding, private val itemViewType: Int) : ClearableItemViewHolder(binding.root) {

    init {
        binding.root.applyCellSize(itemViewType)
        // Only the low two bits of the view type are passed on as the ratio modifier, a value from
        // 0 to 3.
        CategoryRowAdapter.applyRatioModifier(binding.browseCellImage, binding.browseCellThumbnail, itemViewType and 3)
        binding.browseCellTitle.isVisible = !itemViewType.has(MODIFIER_HIDE_TITLE)
    }

    fun bind(itemContext: ItemContext<Item>, overlay: Overlay.Asset?) {
        val item = itemContext.item
        binding.browseCellTitle.text = item.title
        binding.browseCellThumbnail.contentDescription = item.title
        // Vertical rows use the vertical featured art; every other row uses the list thumbnail.
        binding.browseCellThumbnail.loadImage(
            if (itemViewType.has(MODIFIER_RATIO_VERTICAL)) item.getFeaturedVerticalThumbnailOrBlank() else item.getListThumbnailOrBlank()
        )
        binding.browseCellThumbnailOverlay.isVisible = overlay?.url != null
        binding.browseCellThumbnailOverlay.loadImage(overlay?.url)
        // Only collections and products get a subtitle; the line is hidden when its text is blank.
        binding.browseCellSubtitle.text = when (item) {
            is Collection -> item.getFormattedSubtitle()
            is OTTProduct -> item.getFormattedCount()
            else -> null
        }
        binding.browseCellSubtitle.isVisible = !binding.browseCellSubtitle.text.isNullOrBlank()
        val video = item as? Video
        binding.browseCellDuration.text = video?.getFormattedDuration()
        binding.browseCellDuration.isVisible = !binding.browseCellDuration.text.isNullOrBlank()
        val playState = video?.playState
        // The bar shows only for a started video with a known length; an unplayed or zero-length
        // video hides it.
        binding.browseCellContinueProgress.isVisible = playState != null && playState.timeCode > 0 && playState.duration > 0
        if (playState != null && playState.duration > 0) {
            // Multiplying before dividing keeps precision: timeCode 300 of duration 1200 gives
            // 30000 / 1200 = 25 percent.
            binding.browseCellContinueProgress.progress = (100 * playState.timeCode / playState.duration).toInt()
        }
        val liveInfo = item.getLiveInfo()
        binding.liveBadgeView.isVisible = liveInfo != null
        liveInfo?.let { binding.liveBadgeView.setState(it.toLiveBadgeViewState(false)) }
    }

    override fun clear() {
        binding.browseCellTitle.text = null
        binding.browseCellSubtitle.text = null
        binding.browseCellDuration.text = null
        binding.browseCellThumbnail.loadImage("")
        // Hides the parts that only some items show, so a cleared cell shows none of them until
        // its next bind.
        binding.browseCellThumbnailOverlay.isVisible = false
        binding.browseCellContinueProgress.isVisible = false
        binding.liveBadgeView.isVisible = false
    }
}

/** A row cell for an extra file (a document that goes with a collection). */
class CategoryRowExtraFileViewHolder(val binding: BrowseExtraFileItemBinding, itemViewType: Int) : ClearableItemViewHolder(binding.root) {

    init {
        binding.root.applyCellSize(itemViewType)
    }

    fun bind(fileContext: ItemContext<ExtraFile>, overlay: Overlay.Asset?) {
        binding.browseCellTitle.text = fileContext.item.title
        // An overlay image, when given, replaces the file's own thumbnail.
        binding.browseCellThumbnail.loadImage(overlay?.url ?: fileContext.item.getListThumbnailOrBlank())
    }

    override fun clear() {
        binding.browseCellTitle.text = null
        binding.browseCellThumbnail.loadImage("")
    }
}

/** The cell that ends a row with more items than it shows. */
class CategoryRowSeeMoreViewHolder(val binding: SeeMoreCellBinding, itemViewType: Int) : ClearableItemViewHolder(binding.root) {

    init {
        binding.root.applyCellSize(itemViewType)
    }

    /**
     * This holder shows no item data, so there is nothing to reset.
     */
    override fun clear() = Unit
}
