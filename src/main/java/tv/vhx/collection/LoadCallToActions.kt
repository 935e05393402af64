package tv.vhx.collection

import com.valrebex.player.ott.models.Item
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.rx2.await
import tv.vhx.EspressoIdlingResource
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.CallToActionButton
import tv.vhx.ui.item.action.CallToActionFactory

/**
 * The idling counter is decremented in finally, so it stays balanced whether loading succeeds or
 * fails.
 */
private suspend fun ItemDetailsViewModel.loadCallToActions(
    item: Item,
    config: CallToActionFactory.Config
) {
    // Tell Espresso to wait until the call to actions are loaded.
    EspressoIdlingResource.increment()

    try {
        // Create the call to action objects as a list
        val callToActions = CallToActionFactory.getAccessCtas(
            ItemContext(item),
            BrandInteractor.siteApiClient,
            config
        ).await()

        // Convert the call to action objects to view state objects (including styles)
        val callToActionsStateList = callToActions.mapIndexed { index, callToAction ->
            val style = when {
                // Pre-ordered actions are always styled as info, even at index 0.
                callToAction is CallToAction.PreOrdered -> CallToActionButton.Style.Info
                // For example, three plain actions are styled primary, secondary, secondary.
                index > 0 -> CallToActionButton.Style.Secondary
                else -> CallToActionButton.Style.Primary
            }

            CallToActionButton.State.from(callToAction, style, getCtaStateCallback())
        }

        // Update view state for cta list (and dismiss loading indicator)
        _itemDetailsViewState.value?.let { state ->
            val callToActionContainerState = state.callToActionContainerState.copy(
                callToActionStateList = callToActionsStateList
            )

            _itemDetailsViewState.value = state.copy(callToActionContainerState = callToActionContainerState)
            // Here loading is cleared only when a view state exists; a thrown failure clears
            // it in the catch block.
            _isLoadingContent.value = false
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Log failures from loading the call to actions
        exception.printStackTrace()
        _isLoadingContent.value = false
    } finally {
        // Notify espresso that the test can continue
        EspressoIdlingResource.decrement()
    }
}
