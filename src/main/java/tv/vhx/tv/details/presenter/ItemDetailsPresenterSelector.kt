package tv.vhx.tv.details.presenter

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

    private val overview = FullWidthDetailsOverviewRowPresenter(description).apply { onActionClickedListener = actionListener }
    private val listRow = ListRowPresenter()

    override fun getPresenter(item: Any?): Presenter = if (item is ItemDetailsOverviewRow) overview else listRow

    override fun getPresenters(): Array<Presenter> = arrayOf(overview, listRow)
}
