package tv.vhx.tv.details.presenter

import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.tv.details.row.ItemDetailsOverviewRow

/**
 * Presenters of the details rows: the overview (title, year and genres, description, actions to [actionListener]) and the
 * rows of cards.
 */
class ItemDetailsPresenterSelector(
    private val fragmentManager: FragmentManager,
    private val actionListener: OnActionClickedListener,
    private val shouldRespectAccess: Boolean,
) : PresenterSelector() {

    private val description = object : AbstractDetailsDescriptionPresenter() {
        override fun onBindDescription(vh: ViewHolder, item: Any?) {
            val content = item as? Item ?: return
            val metadata = (content as? MetadataHolder)?.metadata
            vh.title.text = content.title
            vh.subtitle.text = metadata?.genres?.joinToString { it.name }
            vh.body.id = R.id.tvDetailsDescription
            vh.body.text = content.description
        }
    }

    /** Leanback's card is a screen high; here it is as high as its actions and description, so the rows show under it. */
    private val overview = object : FullWidthDetailsOverviewRowPresenter(description) {
        override fun createRowViewHolder(parent: ViewGroup) =
            super.createRowViewHolder(parent).apply { (this as FullWidthDetailsOverviewRowPresenter.ViewHolder).overviewView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }.apply { onActionClickedListener = actionListener }

    /** A row of cards; its view is the seasons content that DPAD down from the actions moves to. */
    private val listRow = object : ListRowPresenter() {
        override fun createRowViewHolder(parent: ViewGroup) = super.createRowViewHolder(parent).apply { view.id = R.id.seasons_browse_content }
    }

    override fun getPresenter(item: Any?): Presenter = if (item is ItemDetailsOverviewRow) overview else listRow

    override fun getPresenters(): Array<Presenter> = arrayOf(overview, listRow)
}
