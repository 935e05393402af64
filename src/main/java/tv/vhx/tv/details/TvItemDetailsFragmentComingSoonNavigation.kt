package tv.vhx.tv.details

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.rx2.await
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.controllers.access.AccessResult
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.routing.GateActionRouter

// MARK: - Navigation actions

/** Resolve the [GateAction] into a navigation target via [GateActionRouter] and navigate. */
internal suspend fun TvItemDetailsFragment.navigateToComingSoon(accessDenied: AccessResult.AccessDenied) {
    // Any failure other than cancellation while building or routing the gate action ends in a
    // generic toast instead of propagating.
    try {
        val destination = GateAction.Factory(BrandInteractor.siteApiClient)
            .from(accessDenied)
            .map { GateActionRouter(model.screen).getTargetFor(it) }
            .await()

        // When the fragment is detached, activity is null and navigation is skipped.
        activity?.navigateTo(destination)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        VHXApplication.showToast(R.string.item_details_generic_title_error)
    }
}
