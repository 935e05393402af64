/*
 * Describes the state of an item page's details section and the user actions it sends back.
 * Changes leave through the state's dispatchAction callback.
 */
package tv.vhx.ui.item

import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.detailrow.DetailAction
import tv.vhx.ui.item.header.ItemHeaderView

/** The details section of an item's page: header, description, people, tags, action row and calls to action. */
class ItemDetailsView {
    data class State(
        val headerViewState: ItemHeaderView.State,
        val description: CharSequence,
        val expandState: ExpandState,
        val cast: List<CastMember>,
        val crew: List<CrewMember>,
        val tags: List<Tag>,
        val detailActions: List<DetailAction>,
        val dispatchAction: (Action) -> Unit,
        val callToActions: List<CallToAction> = emptyList()
    ) {
        /**
         * Expanded and Collapsed can switch with the expand button; AlwaysExpanded has no
         * collapsed form.
         */
        enum class ExpandState { Collapsed, Expanded, AlwaysExpanded }

        /**
         * MetadataSelected carries the tapped cast, crew or tag entry. ExpandButtonPressed carries
         * the state at the time of the press, not the one to switch to.
         */
        sealed class Action {
            data class MetadataSelected(val searchableMetadata: SearchableMetadata) : Action()
            data class ExpandButtonPressed(val currentState: ExpandState) : Action()
        }
    }
}
