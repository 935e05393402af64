/*
 * Shows the search screen as a Compose tree inside a plain FrameLayout and connects it to
 * activity-scoped view models, so search state outlives this fragment. Tapping a result sends an
 * analytics event and opens a video or collection detail screen. The options action opens an
 * item-actions dialog, and an access-denied result from it is turned into a navigation target
 * through an Rx chain. Lifecycle callbacks keep the screen in step: the bottom padding follows the
 * tab bar height through Compose state, profile switches reset the model, unlocked products
 * invalidate video data, and onStop clears pending subscriptions.
 */
package tv.vhx.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import tv.vhx.BaseFragment
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.CollectionFragment
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.GateAction
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.navigation.NavigationController
import tv.vhx.profile.ViewerProfilesViewModel
import tv.vhx.search.filter.SearchFiltersFragment
import tv.vhx.ui.AppTheme
import tv.vhx.ui.ItemActionsDialog
import tv.vhx.ui.ItemActionsDialog.Companion.showActionsDialog
import tv.vhx.util.Device
import tv.vhx.video.VideoDetailFragment

class SearchFragment : BaseFragment() {

    override val screen: Screen = Screen.SEARCH

    /**
     * Scoped to the activity, so the query and results are shared with other fragments of the same
     * activity and survive this fragment being recreated.
     */
    private val model: SearchViewModel by activityViewModels()
    private val itemActionsController = ItemActionsController { screen }
    /**
     * Compose state holding the bottom padding in pixels; it is created in onCreateView, so
     * updateBottomPadding must not run before the view exists or the lateinit access throws.
     */
    private lateinit var bottomPaddingPx: MutableState<Int>
    /**
     * Holds subscriptions from the access-denied navigation chain; clearing them in onStop drops
     * any result that arrives after the screen stops.
     */
    private val compositeDisposable = CompositeDisposable()

    private val profilesViewModel: ViewerProfilesViewModel by activityViewModels()

    /**
     * Kept on the fragment rather than the collector, so the last seen value survives each restart
     * of collection.
     */
    private var lastReloadedSwitchCount: Int? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Falls back to the action bar height when homeActivity?.tabBarHeight yields null.
        bottomPaddingPx = mutableIntStateOf(homeActivity?.tabBarHeight ?: Device.actionBarHeight)

        // Tied to the view lifecycle, so the observer goes away with the view; any change to the
        // unlocked product ids makes the model invalidate its video data source.
        AccessApiClient.unlockedProductIdsLiveData.observe(viewLifecycleOwner) {
            model.invalidateVideoDataSource()
        }

        val rootView = FrameLayout(inflater.context)
        val composeView = ComposeView(inflater.context).also {
            // With false, the ComposeView does not consume window insets, so they still pass on to
            // other views in the hierarchy.
            it.consumeWindowInsets = false
            // Disposes the composition when the view tree's lifecycle is destroyed, following the
            // fragment's view rather than the fragment itself.
            it.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            it.setContent {
                AppTheme {
                    val bottomPaddingPx by bottomPaddingPx
                    // Converts pixels to dp by dividing by density; for example, 168 px at density
                    // 3.0 gives 56.dp.
                    val bottomPadding = (bottomPaddingPx / LocalDensity.current.density).dp
                    // Provides the activity as the ViewModelStoreOwner, so view models obtained
                    // inside Search come from the activity's store, the same one the fields above
                    // use.
                    CompositionLocalProvider(LocalViewModelStoreOwner provides requireActivity()) {
                        Search(
                            modifier = Modifier
                                .statusBarsPadding()
                                .padding(bottom = bottomPadding),
                            onFilterSearch = {
                                homeActivity?.navigateToFragment(SearchFiltersFragment())
                            },
                            onItemAction = ::onItemAction,
                        )
                    }
                }
            }
        }
        rootView.addView(composeView)
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts on each return
            // to STARTED; a count that changed while stopped differs from the stored one and still
            // triggers a reset.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                profilesViewModel.profileSwitchCount.collect(SwitchCountCollector())
            }
        }
    }

    // Resets the search state whenever the profile switch count changes after the first emission.
    private inner class SwitchCountCollector : FlowCollector<Int> {
        /**
         * Example: emissions 0, 0, 1 reset the model only on the 1, because the first 0 is just
         * recorded and the second equals it.
         */
        override suspend fun emit(value: Int) {
            val previous = lastReloadedSwitchCount
            lastReloadedSwitchCount = value
            if (previous != null && value != previous) {
                model.resetForProfileSwitch()
            }
        }
    }

    /**
     * Always returns false, so this fragment never reports a back press as handled.
     */
    override fun onBackPressed(): Boolean = false

    override fun onEnteredForeground() {
        super.onEnteredForeground()

        // Runs on each return to the foreground, so the filters and search history are re-read
        // after changes made while the screen was away.
        model.checkIfHasFilters()
        model.refreshSearchHistory()
    }

    override fun onPause() {
        super.onPause()
        // Dismisses the actions dialog when pausing; the field keeps its reference until the next
        // options action replaces it.
        itemActionDialog?.dismiss()
    }

    override fun onStop() {
        super.onStop()
        // Unlike dispose, clear leaves the container usable, so dialogs opened after a restart can
        // still add subscriptions to it.
        compositeDisposable.clear()
    }

    override fun onTabBarHeightChanged() {
        super.onTabBarHeightChanged()
        updateBottomPadding()
    }

    private fun updateBottomPadding() {
        // Writing the state recomposes Search with the new padding, using the same fallback as
        // onCreateView.
        bottomPaddingPx.value = homeActivity?.tabBarHeight ?: Device.actionBarHeight
    }

    fun search(query: String) {
        model.search(query, false)
    }

    private var itemActionDialog: ItemActionsDialog? = null

    /**
     * Column and row arrive zero-based and are sent one-based, so column 0, row 2 is reported as 1
     * and 3.
     */
    private fun sendSearchItemSelectedEvent(item: Item, itemType: AnalyticsItemType, positionInfo: PositionInfo) {
        AnalyticsClient.sendEvent(
            eventType = PlatformEventType.SEARCH_ITEM_SELECTED,
            itemId = item.id,
            itemTitle = item.title,
            itemType = itemType,
            viewPosition = positionInfo.position,
            viewLength = positionInfo.total,
            gridColumns = positionInfo.column + 1,
            gridRows = positionInfo.row + 1,
        )
    }

    private fun onItemAction(action: VHXListItemHolder.ListItemAction, positionInfo: PositionInfo) {
        when (action) {
            is VHXListItemHolder.ListItemAction.Selected -> {
                val item = action.itemContext.item
                // Selected items that are not a video, live event or collection fall through with
                // no event and no navigation.
                when {
                    item is OttVideo || item is LiveEvent -> {
                        sendSearchItemSelectedEvent(item, AnalyticsItemType.Video, positionInfo)

                        // A live event is opened through its latest video; if it has none, return
                        // leaves onItemAction after the analytics event was already sent, so
                        // nothing is navigated.
                        val videoDetailsFragment = when (item) {
                            is OttVideo -> VideoDetailFragment.newInstance(item.id)
                            else -> VideoDetailFragment.newInstance((item as LiveEvent).latestVideo?.id ?: return)
                        }

                        homeActivity?.navigateToFragment(videoDetailsFragment, item.id.toString())
                    }
                    item is Collection -> {
                        sendSearchItemSelectedEvent(item, AnalyticsItemType.Collection, positionInfo)

                        val collectionDetailsFragment = CollectionFragment.newInstance(item.id)
                        homeActivity?.navigateToFragment(collectionDetailsFragment, item.id.toString())
                    }
                }
            }
            is VHXListItemHolder.ListItemAction.OptionsSelected -> {
                // Null when the fragment has no context, and then no dialog is shown. When access
                // is denied and homeActivity is a NavigationController, the denial becomes a gate
                // action and then a navigation target, which is observed on the main thread before
                // navigating.
                itemActionDialog = context?.let {
                    it.showActionsDialog(
                        itemActionsController = itemActionsController,
                        itemContext = action.itemContext,
                        onAccessDenied = { accessDenied ->
                            (homeActivity as? NavigationController)?.let { navigationController ->
                                GateAction.Factory(BrandInteractor.siteApiClient).from(accessDenied)
                                    .map(accessToNavigationTarget(this))
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeBy(onSuccess = { navigationController.navigateTo(it) })
                                    .addTo(compositeDisposable)
                            }
                        }
                    )
                }
            }
        }
    }
}
