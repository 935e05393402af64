package tv.vhx.tv.home.explore

import androidx.paging.PagingData
import kotlinx.coroutines.flow.Flow
import tv.vhx.VHXApplication
import tv.vhx.tv.home.explore.data.CollectionInfo

/** What the explore screen shows: loading, the error that stopped it, or the hubs with the selected hub's categories. */
sealed interface ContentHubUiState {
    data object Loading : ContentHubUiState

    data class Error(val throwable: Throwable) : ContentHubUiState

    data class Content(
        val selectedHub: ContentHub,
        val hubNavType: ContentHubNavType,
        val contentHubs: List<ContentHub>,
        val hubCategoriesFlow: Flow<PagingData<CollectionInfo>>,
    ) : ContentHubUiState
}

/**
 * Determines if the hubs should be shown as top navigation tabs.
 */
internal fun ContentHubUiState.shouldShowHubsAsTabs(): Boolean {
    val content = this as? ContentHubUiState.Content ?: return false
    // One hub or none never gets tabs, even with TopBar navigation; states other than Content also
    // return false.
    return content.hubNavType == ContentHubNavType.TopBar && content.contentHubs.size > 1
}

/**
 * Determines if the hubs should be shown as a side menu.
 * Shown when hubNavType is Splash, there are multiple hubs, and user profiles are not enabled.
 */
internal fun ContentHubUiState.shouldShowHubsAsMenu(): Boolean {
    val content = this as? ContentHubUiState.Content ?: return false
    // The preference is read on each call, so toggling user profiles only takes effect when this
    // is evaluated again.
    return content.hubNavType == ContentHubNavType.Splash &&
        content.contentHubs.size > 1 &&
        !VHXApplication.preferences.userProfilesEnabled
}

/**
 * Calculates the top padding based on the number of hubs.
 * - actionBarSize: no Content state, or at most one hub
 * - actionBarSize * 2: multiple hubs
 */
internal fun ContentHubUiState.getTopPaddingForHubs(actionBarSize: Int): Int {
    val content = this as? ContentHubUiState.Content
    val hubCount = content?.contentHubs?.size ?: 0
    return when {
        // Zero hubs (including Loading and Error) and one hub get one bar height; e.g.
        // actionBarSize 48 with three hubs gives 96.
        hubCount <= 1 -> actionBarSize
        else -> actionBarSize * 2
    }
}

/**
 * Gets the index of the currently selected hub in the contentHubs list.
 * Returns -1 if the selected hub is not in the list.
 */
internal val ContentHubUiState.Content.selectedHubIndex: Int
    get() = contentHubs.indexOf(selectedHub)

/**
 * Determines a stable key for the content area based on the current state:
 * one key each for Error and Loading, and the selected hub's id for Content.
 */
internal val ContentHubUiState.contentKey: Any
    get() = when (this) {
        is ContentHubUiState.Error -> "error"
        ContentHubUiState.Loading -> "loading"
        is ContentHubUiState.Content -> selectedHub.id // Stable ID instead of entire object
    }
