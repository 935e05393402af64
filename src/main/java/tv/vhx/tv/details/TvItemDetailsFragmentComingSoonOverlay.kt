/*
 * Renders the coming-soon screen for a video item by collecting the view model's item state and
 * reminder-subscription flows as Compose state, so each new emission recomposes it. The screen's
 * notify toggle goes back to the view model, and its back action pops the parent fragment back
 * stack.
 */
package tv.vhx.tv.details

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.item.tvFullScreenThumbnailOrBlank
import tv.vhx.api.models.video.Video
import tv.vhx.tv.details.compose.TvComingSoonScreen
import tv.vhx.util.DateUtils

@Composable
internal fun ComingSoonOverlay(fragment: TvItemDetailsFragment, view: ComposeView) {
    val state = fragment.model.itemViewState.collectAsState()
    val viewState = state.value
    val isSubscribed = fragment.model.isSubscribedToReminder.collectAsState()

    val item: Item? = viewState.itemContext?.item
    // Items that are not a Video return early, so nothing is drawn.
    val video: Video = item as? Video
        ?: return

    // A missing date or a formatting exception both give an empty string.
    val dateText = video.comingSoonAt?.let { date ->
        runCatching { DateUtils.getComingSoonFormattedTime(date) }
            .getOrNull()
    }.orEmpty()

    val backgroundUrl = video.tvFullScreenThumbnailOrBlank.takeIf { it.isNotBlank() }

    TvComingSoonScreen(
        imageUrl = backgroundUrl,
        formattedReleaseDate = dateText,
        isSubscribed = isSubscribed.value,
        onToggleNotify = remember(fragment) {
            { fragment.model.toggleVideoReminder() }
        },
        onBack = remember(fragment) {
            { fragment.parentFragmentManager.popBackStack() }
        }
    )
}
