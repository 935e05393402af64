package tv.vhx.collection

import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.Screens
import tv.vhx.controllers.ItemActionsController
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationTarget
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.detailrow.DetailAction
import tv.vhx.ui.item.listing.ItemsListAction
import tv.vhx.ui.subscription.SubscriptionFragment

@RunWith(RobolectricTestRunner::class)
class ItemDetailsCallToActionsTest {

    /** J5: a paid series' details offer a signed-out viewer to subscribe or sign in, with thumbs, My List and trailer in the action row; subscribing opens the gate. */
    @Test
    fun paidSeriesAsksASignedOutViewerToSubscribe() {
        val targets = mutableListOf<NavigationTarget>()
        val model = ItemDetailsViewModel(hideDetailsSection = false)
        model.uiActions = object : ItemDetailsViewModel.UiActions {
            override fun showErrorMessage(error: Exception) = throw error
            override fun showOptionsDialogForItem(itemContext: ItemContext<*>) {}
            override fun showMetadataSearch(searchableMetadata: SearchableMetadata) {}
            override fun onStartWatchingPressed(itemContext: ItemContext<OttVideo>) {}
            override fun setReminder(itemContext: ItemContext<*>) {}
            override fun onItemsListAction(itemsListAction: ItemsListAction) {}
            override fun navigateTo(navigationTarget: NavigationTarget) { targets += navigationTarget }
        }
        model.loadItem(BrandInteractor.siteApiClient.collection(31).get())
        val end = System.currentTimeMillis() + 10_000
        while (model.itemDetailsViewState.value?.callToActions.isNullOrEmpty() && System.currentTimeMillis() < end) Screens.settle(100)
        Screens.settle(500)

        val state = model.itemDetailsViewState.value!!
        assertEquals(listOf(CallToAction.Subscribe, CallToAction.Login), state.callToActions)
        assertEquals(listOf(DetailAction.Like(false), DetailAction.NotForMe(false), DetailAction.MyList(false), DetailAction.Trailer,
            DetailAction.Secondary(ItemActionsController.Action.SHARE)), state.detailActions)

        model.onCallToActionButtonPressed(CallToAction.Subscribe)
        assertTrue((targets.single() as NavigationTarget.Screen).fragment is SubscriptionFragment)
    }
}
