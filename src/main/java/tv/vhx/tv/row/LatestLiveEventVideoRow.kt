package tv.vhx.tv.row

import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.ui.item.ItemContext

/** A live event's "live and upcoming" row: the card of its latest video. */
class LatestLiveEventVideoRow(header: HeaderItem, val video: LiveEventVideo) :
    ListRow(header, ArrayObjectAdapter(CardPresenter.getInstance()).apply { add(CardPresenter.CardItem.Item(ItemContext(video))) })
