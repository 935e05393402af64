package tv.vhx.tv.details

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.valrebex.player.ott.models.video.OttVideo
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.dialog.showGeoBlockedError
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.popBackStackAllowingStateLoss
import tv.vhx.extension.removeErrorFragment
import tv.vhx.extension.showErrorFragment
import tv.vhx.tv.TvErrorFragment

internal suspend fun TvItemDetailsFragment.collectItemViewState(view: View?) {
    model.itemViewState.collectLatest { viewState -> renderItemViewState(viewState, view) }
}

private fun TvItemDetailsFragment.renderItemViewState(
    viewState: TvItemDetailsViewModel.TvItemDetailsViewState,
    view: View?
) {
    loadBackgroundImages()

    // Submit the rows to the adapter.
    viewLifecycleOwner.lifecycleScope.launch {
        // submitData suspends, so each emitted state launches its own submission in the view
        // lifecycle scope.
        pagingAdapter.submitData(viewState.rowsPagingData)
    }

    // For coming-soon items, hide the play row actions once the view has handled pending work.
    if (isComingSoonItem()) {
        // Posted so it runs after the view's queued work; with no view it never runs.
        view?.post { model.itemDetailsOverviewRow?.hidePlayRowAffordances() }
    }

    // Sync the coming-soon overlay with the current state.
    updateComingSoonOverlayVisibility()

    // While loading, only update the error UI if an error fragment is already displayed.
    if (!viewState.isLoadingItem || childFragmentManager.fragments.any { it is TvErrorFragment }) {
        // Geo-blocking is checked before any other error.
        if (viewState.error.isGeoBlockingException()) {
            // The context parent is reported only when the item is an OttVideo.
            AnalyticsClient.sendScreenEvent(
                Screen.UNAVAILABLE_GEOBLOCKED,
                viewState.item?.id,
                AnalyticsItemType.Video,
                if (viewState.contextParent != null && viewState.item is OttVideo) viewState.contextParent else null
            )
            // Allowing state loss lets the pop run even after the fragment state has been saved.
            showGeoBlockedError {
                parentFragmentManager.popBackStackAllowingStateLoss()
            }
        } else if (viewState.error != null && !viewState.canStillPlay) {
            // Only render the fullscreen error fragment if we don't have item data to show.
            val errorCodeText = errorCodeFor(viewState.error)
            showErrorFragment<TvErrorFragment>(
                R.id.layout_container,
                onFragmentCreated =  { errorFragment ->
                    errorFragment.preventFocusEscape()
                    errorFragment.setErrorCodeText(errorCodeText)
                },
                onRetryTapped = {
                    model.refresh()
                }
            )
        } else {
            // Any error reaching here is only logged, and a displayed error fragment is removed.
            viewState.error?.let { error -> AnalyticsClient.logException(error) }
            removeErrorFragment(null)
        }
    }
    // Refresh CTA disclaimer text when the loaded item is a purchased product.
    if (viewState.itemContext?.item is PurchasedProduct) {
        updateCtaDisclaimerText()
    }
}
