package tv.vhx.ui.item.header

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata

/** The head of an item's details: its title and the lines under it. */
class ItemHeaderView {
    data class SubtitleItem(val text: CharSequence)

    data class State(val title: String?, val subtitleItems: List<SubtitleItem>, val dispatchAction: (Action) -> Unit) {
        sealed class Action {
            data class ItemReferenceSelected(val item: Item) : Action()
            data class MetadataSelected(val metadata: SearchableMetadata) : Action()
            object OptionsSelected : Action()
        }
    }
}
