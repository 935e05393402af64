/*
 * A Leanback vertical grid that zooms the focused card by a medium factor, with no focus dimming
 * and a set column count. It replaces only the grid view's top padding, keeping the other three
 * sides.
 */
package tv.vhx.tv.presenter

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.api.models.collection.ThumbnailType

/** A grid of [numColumns] cards that starts [topPadding] pixels down (below the title). */
class TvCustomTopPaddingGridPresenter(numColumns: Int, private val topPadding: Int, val thumbnailType: ThumbnailType?) :
    VerticalGridPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false) {

    init {
        numberOfColumns = numColumns
    }

    override fun initializeGridViewHolder(vh: ViewHolder) {
        super.initializeGridViewHolder(vh)
        vh.gridView.setPadding(vh.gridView.paddingLeft, topPadding, vh.gridView.paddingRight, vh.gridView.paddingBottom)
    }
}
