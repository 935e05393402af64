/*
 * Shows a leanback details screen for one item (video, collection, product or live event) and
 * routes every action on it to playback, sign-in, subscription, purchase or search screens. The
 * item context comes from the fragment arguments and feeds a view model whose itemViewState flow
 * drives the rest: the rows adapter, the CTA disclaimer, the coming-soon overlay, the entrance
 * transition and screen analytics. An IdlingBalance counter is taken when loading starts and on
 * each image load, and released when the entrance transition starts, when an image request
 * finishes, or all at once on error or destroy. Flows that go through a parental gate register an
 * event name, and the gate's answer is matched against the same names in onViewCreated to finish
 * the navigation. A scroll listener on the rows grid fades the full-art foreground out once focus
 * leaves the top row.
 */
package tv.vhx.tv.details

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentOnAttachListener
import androidx.leanback.app.DetailsSupportFragment
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.app.TvItemsGridFragment
import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter
import androidx.leanback.widget.ItemAlignmentFacet
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.OnActionClickedListener
import androidx.leanback.widget.PresenterSelector
import androidx.leanback.widget.Row
import androidx.leanback.widget.VerticalGridView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withStarted
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.DrawableCrossFadeTransition
import com.bumptech.glide.request.transition.TransitionFactory
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.analytics.SignUpLabel
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getBlurredFullArtBackground
import tv.vhx.api.models.collection.getFullArtBackground
import tv.vhx.api.models.item.isComingSoon
import tv.vhx.api.models.item.isPlaylist
import tv.vhx.api.models.item.isSeries
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveEventVideo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.getFormattedReleaseDate
import tv.vhx.api.models.product.getRentalDisclaimerText
import tv.vhx.api.models.product.purchased.PurchasedProduct
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessController
import tv.vhx.dialog.getSubscriptionExpiredDialog
import tv.vhx.dialog.getHowToUpgradeDialog
import tv.vhx.dialog.getHowToWatchDialog
import tv.vhx.dialog.getViewPurchaseOptionsDialog
import tv.vhx.dialog.showCouldNotLoadContentError
import tv.vhx.dialog.showLiveEventContentNotAvailable
import tv.vhx.dialog.showPreOrderContentNotAvailable
import tv.vhx.extension.fadeIn
import tv.vhx.extension.fadeOut
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.interactors.collection.ContinueWatchingInteractor
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.presenter.ItemDetailsPresenterSelector
import tv.vhx.tv.details.row.ItemDetailsOverviewRow
import tv.vhx.tv.details.row.ItemDetailsOverviewRow.ItemAction
import tv.vhx.tv.home.KeyEventDispatcher
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.row.CollectionItemsListRow
import tv.vhx.tv.row.LatestLiveEventVideoRow
import tv.vhx.ui.FragmentBundleHelper
import tv.vhx.ui.AppTheme
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.access.SubscriptionGateFragment
import tv.vhx.ui.access.TvodGateFragment
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.isOnlyOnPreOrder
import tv.vhx.ui.item.action.CallToAction
import tv.vhx.ui.item.action.npawLabel
import tv.vhx.util.Branded
import tv.vhx.util.IdlingBalance
import tv.vhx.util.time.ReadableRelativeTimeSpan
import tv.vhx.util.ui.theme.ThemeManager

class TvItemDetailsFragment : DetailsSupportFragment(), OnActionClickedListener, KeyEventDispatcher {

    /**
     * Loading overlay created in onCreateView and handed to the progress bar manager; it stays
     * GONE until the manager shows it.
     */
    private var loadingView: View? = null
    /**
     * Full-width foreground art; only Collection items with full art make it visible, and the
     * scroll listener fades it in and out.
     */
    private var foregroundImageView: ImageView? = null
    /**
     * Gradient drawn over the foreground art; its visibility and fades follow foregroundImageView
     * step for step.
     */
    private var foregroundImageViewGradient: ImageView? = null
    /**
     * Blurred full-width background; its view tag holds the URL last requested, so the same image
     * is not loaded twice.
     */
    private var backgroundImageView: ImageView? = null
    /**
     * Compose overlay added over the whole layout; it is shown only while isComingSoonItem() is
     * true.
     */
    private var comingSoonOverlay: ComposeView? = null

    /**
     * Read once when the fragment is constructed and reused for the item context, pre-order checks
     * and product lookups.
     */
    private val siteApiClient = BrandInteractor.siteApiClient

    /**
     * Set in onCreate; when the item context can't be read, its load fails with that error.
     */
    lateinit var model: TvItemDetailsViewModel
    /**
     * Holds the Rx subscriptions for pre-order checks and deep-link fetches; it is cleared in
     * onDestroyView, which also drops a deep-link fetch started in onCreate that has not finished.
     */
    private val compositeDisposable = CompositeDisposable()

    /**
     * One instance is kept so the same listener object can be removed and added again whenever the
     * rows fragment starts.
     */
    private val backgroundBlurScrollListener = BackgroundBlurScrollListener()

    /**
     * Watches child fragment attachment because the rows grid is created by the leanback parent
     * class, not here; its VerticalGridView only exists once the rows fragment has started.
     */
    private val onRowsFragmentAttachedListener =
        FragmentOnAttachListener { _, fragment ->
            if (fragment is RowsSupportFragment) {
                fragment.lifecycleScope.launch {
                    // Attach the foreground fade listener once the rows grid exists.
                    fragment.lifecycle.withStarted {
                        // Removing before adding keeps a single registration if the rows fragment
                        // starts more than once.
                        fragment.verticalGridView?.removeOnScrollListener(backgroundBlurScrollListener)
                        fragment.verticalGridView?.addOnScrollListener(backgroundBlurScrollListener)
                    }
                }
            }
        }

    /**
     * Enabled from the start and registered in onCreate, so it runs before the activity's default
     * back handling while this fragment is shown.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // isSeries()/isPlaylist() return null before the item loads, so the comparison with
            // true treats an unloaded item like any other item.
            if ((isSeries() == true || isPlaylist() == true) && rowsSupportFragment.selectedPosition > 0) {
                // For series and playlists, move focus back to the top row first.
                rowsSupportFragment.setSelectedPosition(0, true)
            } else {
                // Disable this callback so the back press can continue normally.
                isEnabled = false

                // Without a POP_BACK_STACK_TAG argument, let the activity handle the back press.
                val tag: String? = arguments?.getString(POP_BACK_STACK_TAG)
                    ?: return tvHomeActivity?.onBackPressed() ?: Unit

                // Otherwise pop the back stack up to the given tag.
                parentFragmentManager.popBackStack(tag, 0)
            }
        }
    }

    /**
     * Counts outstanding work (item load, entrance transition, image loads); each take() must be
     * matched by a release(), or by releaseAll() on error and destroy.
     */
    private val idling = IdlingBalance()

    /**
     * Valid only after onCreate has set the adapter; before that the cast fails.
     */
    @Suppress("UNCHECKED_CAST")
    internal val pagingAdapter: PagingObjectAdapter<Row>
        get() = adapter as PagingObjectAdapter<Row>

    /**
     * Null when the host activity is not a TvHomeActivity, which makes every navigation through it
     * a no-op.
     */
    val tvHomeActivity: TvHomeActivity? get() = activity as? TvHomeActivity

    /**
     * The order matters here: the model must be assigned before the early return for a missing
     * item context, because onCreateView reads model while attaching the coming-soon overlay.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Balanced by startEntranceTransition() once the item loads, or by releaseAll() on the
        // error path or in onDestroy.
        idling.take()

        // On a restored instance the transition is not prepared again, though
        // startEntranceTransition still runs when the item loads.
        if (savedInstanceState == null) {
            // Only prepare the entrance transition on first creation.
            prepareEntranceTransition()
        }

        // Tied to this fragment's lifecycle, so the callback is removed automatically when the
        // fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            this,
            onBackPressedCallback
        )

        // Null only when there are no arguments; the item is then fetched with the REMOTE fetch
        // strategy.
        val typedItemContext = arguments?.let {
            FragmentBundleHelper.getTypedItemContext(
                it,
                ITEM,
                siteApiClient,
                VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
            )
        }

        // True for every item type except plain videos; the stored type name is read under the
        // composed key "TvItemDetailsFragment.Item.FragmentBundleHelper.ItemType".
        val shouldRespectAccess =
            arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY") != OttVideo::class.java.name &&
                    arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY") != Video::class.java.name

        // Create the presenter selector.
        val presenterSelector: PresenterSelector = ItemDetailsPresenterSelector(
            childFragmentManager,
            this,
            shouldRespectAccess
        )

        // Rows match only by identity, so a newly built row object is treated as a new row even
        // when it is equal to the old one.
        val rowDiffCallback = object : DiffUtil.ItemCallback<Row>() {
            override fun areItemsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem === newItem

            // Equality decides whether a row that is kept needs to be rebound.
            override fun areContentsTheSame(oldItem: Row, newItem: Row): Boolean = oldItem == newItem
        }

        // Set the adapter.
        adapter = PagingObjectAdapter<Row>(presenterSelector, rowDiffCallback)

        // A missing item context becomes a Single that fails with IllegalArgumentException(ITEM),
        // so the view model still gets built and its load fails with that error.
        val factory = TvItemDetailsViewModel.Factory(typedItemContext ?: Single.error(IllegalArgumentException(ITEM)))
        // Scoped to this fragment, so the same view model survives configuration changes and keeps
        // its loaded state.
        model = ViewModelProvider(this, factory).get(TvItemDetailsViewModel::class.java)

        // Route card clicks through the item router.
        onItemViewClickedListener = OnCardItemViewClickedListener().apply {
            // Set through the getter at creation time; if the activity is not a TvHomeActivity,
            // the card click listener gets null.
            navigationController = tvHomeActivity
            itemRouter = model.itemRouter
        }

        // Without an item context there is nothing to show: all idling counts are dropped and the
        // error dialog leaves the screen when dismissed.
        if (typedItemContext == null) {
            idling.releaseAll()
            showCouldNotLoadContentError {
                tvHomeActivity?.onBackPressed()
            }
            return
        }

        // Deep links put a video id next to the collection; a missing key reads as 0 and is
        // skipped by the positive check.
        arguments?.let { bundle ->
            val videoId = bundle.getLong(DEEP_LINK_VIDEO_ID_EXTRA, 0)

            // Only ids above zero start playback, for example 0 or -1 do nothing, while 42 fetches
            // video 42 and opens it.
            videoId.takeIf { it > 0 }?.let { fetchAndOpenVideo(it) }
        }
    }

    /**
     * Wraps the standard leanback details view inside a custom layout that adds foreground,
     * background, loading and coming-soon layers.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Custom layout to support custom background, foreground
        val view = inflater.inflate(R.layout.fragment_tv_details, container, false)

        // The inflated root must be a FrameLayout, because it is cast to ViewGroup for the loading
        // overlay and to FrameLayout for the coming-soon overlay.
        view?.let {
            // The parent class builds its own details view, and that view is nested inside the
            // details_container frame of the custom layout.
            val fragmentView: View? = super.onCreateView(inflater, container, savedInstanceState)

            // Add the default view
            it.findViewById<FrameLayout>(R.id.details_container).addView(fragmentView)

            // A component used for adding a full-width image.
            foregroundImageView = it.findViewById(R.id.foreground)

            // A component used to add a gradient to the image.
            foregroundImageViewGradient = it.findViewById(R.id.foreground_gradient)

            // A component used for adding a blurred full-width image.
            backgroundImageView = it.findViewById(R.id.background)

            // A component used for showing a loading view overlay.
            loadingView = inflater.inflate(R.layout.loading_overlay, container, false)
            (view as ViewGroup).addView(loadingView)
            // With the custom view set, the progress bar manager shows this overlay instead of its
            // default spinner.
            progressBarManager.setProgressBarView(loadingView)
            // The manager waits 2000 ms before showing the overlay, so loads that finish sooner
            // never flash it.
            progressBarManager.initialDelay = 2000
            loadingView?.visibility = View.GONE
            // Added last so the overlay sits above the details, background and loading layers in
            // the frame's drawing order.
            attachComingSoonOverlay(it as FrameLayout)
        }

        // Return the view.
        return view
    }

    /**
     * Registers the rows-grid hook and the selection listener, then starts several collectors that
     * run only while the view is at least STARTED.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Removing first prevents a second registration when the view is recreated while the
        // fragment instance survives.
        childFragmentManager.removeFragmentOnAttachListener(onRowsFragmentAttachedListener)
        childFragmentManager.addFragmentOnAttachListener(onRowsFragmentAttachedListener)

        // Called for every new view, so the row-loading counter captured inside it starts again
        // from zero.
        setupOnItemViewSelectedListener()

        // Two collectors run in one parent scope: the inner launch runs collectItemViewState while
        // the outer coroutine reruns the overlay check on every state emission.
        viewLifecycleOwner.lifecycleScope.launch {
            launch {
                viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                    collectItemViewState(view)
                }
            }
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemViewState.collect {
                    updateComingSoonOverlayVisibility()
                }
            }
        }

        // The disclaimer is refreshed only when the CTA list changes; distinctUntilChanged filters
        // out equal lists.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemViewState.map { it.ctaList }.distinctUntilChanged().collect {
                    updateCtaDisclaimerText()
                }
            }
        }

        // Runs the overlay check again whenever a different non-null item arrives, covering a
        // loaded item with a new coming-soon flag.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemViewState.map { it.item }.filterNotNull().distinctUntilChanged().collect {
                    updateComingSoonOverlayVisibility()
                }
            }
        }

        // Flips from false to true once the item loads; the transition is posted so it starts
        // after the current layout pass has bound the rows.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                model.itemViewState.map { it.item != null }.distinctUntilChanged().collect { loaded ->
                    if (loaded) {
                        view.post { startEntranceTransition() }
                    }
                }
            }
        }

        // Receives parental gate answers for every screen, so the event name is compared with this
        // class's constants; wrong answers and unknown names do nothing.
        ParentalGateInteractor.answerResultLiveData.observe(viewLifecycleOwner) { result ->
            if (result.isCorrect()) {
                when (result.eventName) {
                    SUBSCRIPTION -> navigateToFragment(SubscriptionGateFragment())
                    SIGN_IN -> navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_IN))
                    SIGN_UP -> navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, true))
                    // The ItemContext comes back as the gate's data because the Purchase action
                    // passes it in; any other data type ends the action silently.
                    TVOD_PURCHASE -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            val itemContext = result.data as? ItemContext<*> ?: return@executeActionAfterParentalGateIsClosed
                            navigateToFragment(TvodGateFragment.newInstance(itemContext, Screen.COLLECTION_DETAIL))
                        }
                    }
                    // Uses the activity's tagged navigation with RESUME_ASSOCIATION as the tag,
                    // unlike the other branches.
                    RESUME_ASSOCIATION -> {
                        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
                            val step = AuthGateFragment.FirstStep.RESUME_ASSOCIATION
                            tvHomeActivity?.navigateToFragment(AuthGateFragment.newInstance(step), RESUME_ASSOCIATION)
                        }
                    }
                }
            }
        }
    }

    /**
     * Only used for answers from a gate that is already open: it waits until the gate closes, then
     * navigates on the main dispatcher.
     */
    private fun navigateToFragment(fragment: Fragment) {
        ParentalGateInteractor.executeActionAfterParentalGateIsClosed(parentFragmentManager) {
            lifecycleScope.launch(Dispatchers.Main) {
                tvHomeActivity?.navigateToFragment(fragment)
            }
        }
    }

    /**
     * Releases the single count taken in onCreate; calling it again only lowers the balance
     * further.
     */
    override fun startEntranceTransition() {
        super.startEntranceTransition()
        idling.release()
    }

    /**
     * Drops every outstanding count, including image loads whose listeners will not fire after the
     * fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        idling.releaseAll()
    }

    /**
     * Waits for the first state with a loaded item, so the screen event is sent even when resume
     * happens before loading finishes.
     */
    override fun onResume() {
        super.onResume()

        viewLifecycleOwner.lifecycleScope.launch {
            // The elvis return only guards the type, since the first predicate already required a
            // non-null item.
            val item = model.itemViewState.first { it.item != null }
                .item ?: return@launch

            // Send the initial screen event.
            if (view?.visibility == View.VISIBLE) {
                // The event is sent only while the fragment's view is visible, so a details screen
                // hidden behind another fragment does not report a screen view. Videos and live
                // events carry the context parent; collections and products do not.
                if (item is Video) {
                    AnalyticsClient.sendScreenEvent(Screen.VIDEO, item.id, AnalyticsItemType.Video, model.itemViewState.value.contextParent)
                } else if (item is Collection) {
                    AnalyticsClient.sendScreenEvent(Screen.COLLECTION_DETAIL, item.id, AnalyticsItemType.Collection)
                } else if (item is OTTProduct) {
                    AnalyticsClient.sendScreenEvent(Screen.PRODUCT_DETAIL, item.id, AnalyticsItemType.Product)
                } else if (item is LiveEvent) {
                    AnalyticsClient.sendScreenEvent(Screen.LIVE_EVENT, item.id, AnalyticsItemType.Video, model.itemViewState.value.contextParent)
                }
            }

            // Live events poll their status only while resumed; onPause and onHiddenChanged stop
            // and restart the check.
            if (item is LiveEvent) {
                model.startLiveCheck()
            }
        }
    }

    /**
     * Paired with startLiveCheck in onResume; stopping is called for every item type.
     */
    override fun onPause() {
        super.onPause()

        model.stopLiveCheck()
    }

    /**
     * Clears the window transitions so they do not carry over to the next screen; the rows attach
     * listener is removed with the view it served.
     */
    override fun onDestroyView() {
        AnalyticsClient.addLifecycleBreadcrumb("destroyView TvItemDetailsFragment")
        super.onDestroyView()

        childFragmentManager.removeFragmentOnAttachListener(onRowsFragmentAttachedListener)
        // clear() disposes the current subscriptions but leaves the container usable for
        // subscriptions added later.
        compositeDisposable.clear()
        tvHomeActivity?.window?.apply {
            enterTransition = null
            sharedElementEnterTransition = null
            returnTransition = null
            sharedElementReturnTransition = null
        }
    }

    /**
     * Aligns the details frame so focus lands at a fixed height; video items use a larger top
     * offset than other items.
     */
    override fun setupDetailsOverviewRowPresenter(presenter: FullWidthDetailsOverviewRowPresenter?) {
        val alignmentDef = ItemAlignmentFacet.ItemAlignmentDef().apply {
            itemAlignmentViewId = androidx.leanback.R.id.details_frame
            // Negative offsets move the alignment point upward from the frame's top edge;
            // tv_item_details_top_offset applies when isDetailsRowCentered() is true, and
            // margin_32dp otherwise.
            itemAlignmentOffset = if (isDetailsRowCentered()) {
                -resources.getDimensionPixelOffset(R.dimen.tv_item_details_top_offset)
            } else {
                -resources.getDimensionPixelOffset(R.dimen.margin_32dp)
            }
            // Zero percent anchors the offset at the top edge of the details frame rather than a
            // point inside it.
            itemAlignmentOffsetPercent = 0f
        }

        // Create an item alignment facet for that view id.
        val itemAlignmentFacet = ItemAlignmentFacet().apply {
            alignmentDefs = arrayOf(alignmentDef)
        }

        // Add the item alignment facet to the details presenter.
        presenter?.setFacet(ItemAlignmentFacet::class.java, itemAlignmentFacet)
    }

    /**
     * Each call starts its own coroutine, so several quick calls each run a refresh after their
     * own 500 ms wait.
     */
    internal fun updateCtaDisclaimerText() {
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.Main) {
            // Wait briefly before refreshing the disclaimer text.
            delay(500)

            // Stops here if the view lifecycle ended during the delay, so the adapter is not
            // touched for a destroyed view.
            ensureActive()
            // Rebinds only position 0, the details overview row, with the disclaimer string as
            // payload, so the presenter can update the text without a full rebind.
            pagingAdapter.notifyItemRangeChanged(0, 1, ctaDisclaimerText)
        }
    }

    /**
     * Order of precedence: a purchased product's rental disclaimer, then a series or playlist
     * "resume playing" line, then an empty string.
     */
    private val ctaDisclaimerText: String
        get() {
            val viewState = model.itemViewState.value
            val item = viewState.item
            // Purchased products always use the rental text built from their purchase info, and
            // the CTA list is not consulted.
            if (item is PurchasedProduct) {
                return item.getRentalDisclaimerText(requireContext(), item.purchaseInfo)
            }
            // Only series and playlists show resume text; for any other item the list is null and
            // the result is empty.
            val callToActionList = when {
                isSeries() == true -> viewState.ctaList
                isPlaylist() == true -> viewState.ctaList
                else -> null
            }
            // Takes the first ResumeWatching CTA; for a title such as "Episode 3" the result is
            // general_resume_playing_text formatted with that title.
            val resumeCta = callToActionList?.firstOrNull { it is CallToAction.ResumeWatching } as? CallToAction.ResumeWatching
            if (resumeCta != null) {
                resumeCta.itemContext.item?.title?.let { title ->
                    VHXApplication.context.getString(R.string.general_resume_playing_text, title)
                }?.let {
                    return it
                }
            }
            // Also the result when the resume CTA's item has no title.
            return ""
        }

    /**
     * When the user focuses on different rows and cards, load further rows
     * and send focus analytics.
     */
    private fun setupOnItemViewSelectedListener() {
        // Index of the last row queued for loading; 0 means nothing has been queued since the
        // listener was set.
        var queuingNextRows = 0

        // Handles both focus on the details row itself and lazy loading of collection rows as
        // selection moves down.
        setOnItemViewSelectedListener { _, item, rowViewHolder, row ->
            // Move focus to the action buttons when the details row is selected.
            if (item == null && row is ItemDetailsOverviewRow && rowViewHolder != null) {
                // A null item on the overview row means the row, not a card, got focus; the
                // request is posted so it runs after leanback's own focus handling.
                val actionsView = rowViewHolder.view?.findViewById<View>(R.id.details_overview_actions)
                actionsView?.let {
                    it.post { it.requestFocus() }
                }
            }

            // Everything below needs the rows grid, so focus analytics and the disclaimer refresh
            // are skipped while it does not exist.
            rowsSupportFragment.verticalGridView?.let { verticalGridView ->
                if (row is CollectionItemsListRow) {
                    val list = pagingAdapter.items
                    val position = list.indexOf(row)
                    // Rows missing from the adapter (indexOf returns -1) queue nothing.
                    if (position > -1) {
                        // Start with the rows that fit on screen.
                        if (queuingNextRows == 0) {
                            // The first selection assumes the rows on screen plus one are already
                            // loaded; with 4 visible rows queuingNextRows becomes 5.
                            queuingNextRows = verticalGridView.childCount + 1
                        }

                        // Nothing to load until the selection gets close to the last loaded row.
                        if (position + verticalGridView.childCount < queuingNextRows || queuingNextRows == list.lastIndex) {
                            // With 4 visible rows and queuingNextRows 5, selecting position 0
                            // returns here (0 + 4 < 5), while position 1 goes on to queue more
                            // rows.
                            return@setOnItemViewSelectedListener
                        }

                        // Load the next rows that only hold placeholders.
                        val nextQueuingRows = queuingNextRows + 1
                        // Continuing the trace: nextQueuingRows is 6 and queuingNextRows becomes
                        // min(10, lastIndex), so rows 6 to 10 are checked when at least 11 rows
                        // exist.
                        queuingNextRows = min(nextQueuingRows + verticalGridView.childCount, list.lastIndex)
                        // If queuingNextRows was already past lastIndex, nextQueuingRows exceeds
                        // the clamped end and the range is empty; the next selection then returns
                        // early.
                        for (index in nextQueuingRows..queuingNextRows) {
                            val itemAtIndex = list[index]
                            // Only rows still holding nothing but placeholders are loaded, so rows
                            // that already loaded are not fetched again.
                            if (itemAtIndex is CollectionItemsListRow && itemAtIndex.collectionItemsSource.hasOnlyPlaceholders) {
                                itemAtIndex.collectionItemsSource.load()
                            }
                        }
                    }
                }

                // Sent on every selection change, including moves that queued no rows.
                sendContentFocusAnalyticsEvents(row, item)

                // Refreshes the disclaimer after every selection, debounced only by the 500 ms
                // delay in each call.
                updateCtaDisclaimerText()
            }
        }
    }

    /**
     * A card in a list row produces a focus-in event; the overview row with no item produces a
     * focus-out event; other selections send nothing.
     */
    private fun sendContentFocusAnalyticsEvents(row: Any, item: Any?) {
        if (row is ListRow && item is CardPresenter.CardItem.Item) {
            val card = item
            val itemContainer = card.itemContext.item
            val screen = when (itemContainer) {
                is Video -> Screen.VIDEO
                is Collection -> Screen.COLLECTION_DETAIL
                else -> Screen.NONE
            }
            // Gives -1 when the row is not in the adapter, and that value is sent as is.
            val rowIndex = pagingAdapter.items.indexOf(row)
            // Reported 1-based: the first card is sent as 1, an adapter that is not an
            // ArrayObjectAdapter gives 0 and is sent as 1, and a card not found (-1) is sent as 0.
            val cardIndex = (row.adapter as? ArrayObjectAdapter)?.indexOf(item) ?: 0
            // Prefers the row header's name; a null or blank header falls back to the card's
            // parent name.
            val parentName = row.headerItem?.name
                .takeIf { !it.isNullOrBlank() }
                ?: card.itemContext.parent?.name

            // The chapter index is fixed at 1 for every focus event.
            AnalyticsClient.sendEvent(
                eventType = PlatformEventType.CONTENT_FOCUS_IN,
                screen = screen,
                videoId = card.itemContext.item.id,
                videoChapterIndex = 1,
                cardIndexInRow = cardIndex + 1,
                parentName = parentName,
                rowIndex = rowIndex
            )
        } else if (row is ItemDetailsOverviewRow && item == null) {
            AnalyticsClient.sendEvent(
                eventType = PlatformEventType.CONTENT_FOCUS_OUT,
            )
        }
    }

    /**
     * Opens playback unless a pending live video or a pre-order-only item blocks it; startOver is
     * passed through to the playback fragment.
     */
    private fun startWatching(itemContext: ItemContext<OttVideo>, startOver: Boolean = false) {
        val item = itemContext.item

        // A live video that has not started shows its scheduled time instead of playing, and no
        // network check runs.
        if (item.isLiveVideo && item.liveStatus == LiveStatus.PENDING) {
            showLiveEventContentNotAvailable(item.scheduledAt)
            return
        }

        // The pre-order check runs on the io scheduler and the result is handled on the main
        // thread.
        itemContext.isOnlyOnPreOrder(siteApiClient)
            .subscribeOn(Schedulers.io())
            .flatMap { isOnlyOnPreorder ->
                itemContext.item.productIds
                    ?.takeIf { isOnlyOnPreorder }
                    ?.firstOrNull(AccessController::isProductUnlocked)
                    ?.let { siteApiClient.product(it).get()?.map { product -> true to product.getFormattedReleaseDate() } }
                    ?: Single.just<Pair<Boolean, String?>>(false to null)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { result, throwable ->
                val isOnlyOnPreorder = result?.first
                val formattedReleaseDate = result?.second
                // The fragment is built before the outcome is known; a LiveEventVideo opens
                // another details screen for itself, any other video opens playback.
                val fragment = when (item) {
                    is LiveEventVideo -> newInstance(itemContext)
                    else -> TvPlaybackFragment(
                        item.id,
                        itemContext.parent,
                        startOver,
                        analyticsScreen = tag
                    )
                }
                // A true flag is emitted only when the item is pre-order-only and one of its
                // product ids passes AccessController.isProductUnlocked; every other success emits
                // false and opens the fragment.
                if (isOnlyOnPreorder == false) {
                    tvHomeActivity?.navigateToFragment(fragment)
                } else if (throwable != null) {
                    // On failure result is null, so the first branch is skipped and the error
                    // dialog is shown with nothing to do on dismiss.
                    showCouldNotLoadContentError {}
                } else {
                    // Reached when the flag is true; the release date text may be null.
                    showPreOrderContentNotAvailable(formattedReleaseDate)
                }
            }
            .addTo(compositeDisposable)
    }

    /**
     * Dispatches clicks from the overview row: CTA buttons, trailer, my-list and metadata actions.
     * Other action types are ignored.
     */
    override fun onActionClicked(action: Action?) {
        val item = model.itemViewState.value.item
        // Screen used for analytics; every item that is neither a Video nor an OTTProduct,
        // including a null item, counts as a collection detail.
        val screen = when (item) {
            is Video -> Screen.VIDEO
            is OTTProduct -> Screen.PRODUCT_DETAIL
            else -> Screen.COLLECTION_DETAIL
        }

        // Each CTA subtype gets its own branch; several go through navigateToFragment(fragment,
        // eventName), which can show a parental gate first.
        if (action is ItemAction.TvCallToAction) {
            when (val callToAction = action.callToAction) {
                is CallToAction.ResumeWatching -> {
                    AnalyticsClient.sendEvent(
                        eventType = PlatformEventType.RESUME_WATCHING_CTA,
                        videoId = callToAction.itemContext.item.id
                    )
                    // Resume opens playback directly with the CTA's item; no local resume data is
                    // cleared and no gate is shown.
                    val itemContext = callToAction.itemContext
                    tvHomeActivity?.navigateToFragment(
                        TvPlaybackFragment(
                            itemContext.item.id,
                            itemContext.parent,
                            analyticsScreen = tag
                        )
                    )
                }
                is CallToAction.WatchLive -> {
                    // Watch Live plays the first card of the live-and-upcoming row; if that row or
                    // card is missing, nothing happens.
                    getItemContextOnLiveAndUpcomingRow()?.let {
                        startWatching(it)
                    }
                }
                is CallToAction.StartOver -> {
                    AnalyticsClient.sendEvent(
                        eventType = PlatformEventType.START_OVER_CTA,
                        videoId = callToAction.itemContext.item.id
                    )

                    // Local resume data is cleared before playback so the player does not pick up
                    // an old position.
                    clearLocalResume()
                    startWatching(callToAction.itemContext, true)
                }
                is CallToAction.StartWatching -> {
                    AnalyticsClient.sendEvent(
                        eventType = PlatformEventType.START_WATCHING_CTA,
                        videoId = callToAction.itemContext.item.id
                    )

                    clearLocalResume()
                    startWatching(callToAction.itemContext)
                }
                is CallToAction.CompleteRegistration,
                is CallToAction.PendingPurchase -> {
                    // Both registration-related CTAs lead to the same resume-association step of
                    // the auth flow.
                    val step = AuthGateFragment.FirstStep.RESUME_ASSOCIATION
                    navigateToFragment(AuthGateFragment.newInstance(step), RESUME_ASSOCIATION)
                }
                is CallToAction.Purchase -> {
                    // The checks run in order: a pending subscription purchase wins, then a load
                    // error triggers a CTA reload, and only an available product opens the
                    // purchase flow.
                    val data = callToAction.productAccessInfo
                    // Any pending subscription purchase sends the user to finish that association
                    // before buying anything else.
                    if (VHXApplication.preferences.pendingSubscriptionPurchaseData != null) {
                        val step = AuthGateFragment.FirstStep.RESUME_ASSOCIATION
                        navigateToFragment(AuthGateFragment.newInstance(step), RESUME_ASSOCIATION)
                        return
                    } else if (data.loadError != null) {
                        // A product whose access info failed to load reloads the CTAs instead of
                        // navigating.
                        refreshActions()
                        return
                    }
                    // When the product is unavailable, nothing happens and no event is sent.
                    if (data.isAvailable) {
                        AnalyticsClient.sendEvent(
                            eventType = PlatformEventType.PURCHASE_TAPPED,
                            screen = screen
                        )
                        // The item context is passed as gate data; the TVOD_PURCHASE branch in
                        // onViewCreated reads it back to build the same purchase screen.
                        model.itemViewState.value.itemContext?.let { itemContext ->
                            navigateToFragment(
                                TvodGateFragment.newInstance(itemContext, Screen.COLLECTION_DETAIL),
                                TVOD_PURCHASE,
                                itemContext
                            )
                        }
                    }
                }
                is CallToAction.Login -> {
                    val step = AuthGateFragment.FirstStep.SIGN_IN
                    navigateToFragment(AuthGateFragment.newInstance(step), SIGN_IN)
                }
                is CallToAction.Authenticate -> {
                    // When sign-up is disabled the event is a sign-in with no label; either way
                    // the sign-up step of the auth flow opens.
                    val eventType: PlatformEventType = if (Branded.disableSignUp) PlatformEventType.SIGN_IN else PlatformEventType.SIGN_UP
                    val npawLabel = if (Branded.disableSignUp) null else SignUpLabel.watchNow
                    AnalyticsClient.sendEvent(
                        eventType = eventType,
                        screen = screen,
                        videoId = model.itemViewState.value.item?.id,
                        signUpSource = npawLabel
                    )
                    navigateToFragment(AuthGateFragment.newInstance(AuthGateFragment.FirstStep.SIGN_UP, true), SIGN_UP)
                }
                is CallToAction.Subscribe -> {
                    // With sign-up enabled, Subscribe opens the subscription gate; otherwise
                    // logged-out users go to sign-in and logged-in users see the
                    // expired-subscription dialog.
                    if (!Branded.disableSignUp) {
                        AnalyticsClient.sendEvent(
                            eventType = PlatformEventType.SIGN_UP,
                            screen = screen,
                            videoId = model.itemViewState.value.item?.id,
                            signUpSource = callToAction.npawLabel
                        )
                        navigateToFragment(SubscriptionGateFragment(), SUBSCRIPTION)
                    } else {
                        // A logged-in user with sign-up disabled has no in-app way to subscribe,
                        // which is why the dialog is shown instead.
                        if (!VHXApplication.preferences.isLoggedIn) {
                            AnalyticsClient.sendEvent(
                                eventType = PlatformEventType.SIGN_IN,
                                screen = screen,
                                signUpSource = callToAction.npawLabel
                            )
                            val step = AuthGateFragment.FirstStep.SIGN_IN
                            navigateToFragment(AuthGateFragment.newInstance(step), SIGN_IN)
                        } else {
                            // Shown on the parent fragment manager, unlike the info dialogs below,
                            // which use the child manager.
                            val dialog = getSubscriptionExpiredDialog()
                            dialog.show(parentFragmentManager)
                        }
                    }
                }
                // Nothing to do for reminders.
                is CallToAction.SetReminder -> Unit
                is CallToAction.ViewPurchaseOptions -> {
                    // These three dialogs use the child fragment manager, so they belong to this
                    // fragment.
                    getViewPurchaseOptionsDialog().show(childFragmentManager)
                }
                is CallToAction.HowToWatch -> {
                    getHowToWatchDialog().show(childFragmentManager)
                }
                is CallToAction.HowToUpgrade -> {
                    getHowToUpgradeDialog().show(childFragmentManager)
                }
                is CallToAction.PreOrdered -> {
                    // The cast assumes a PreOrdered CTA always carries an OTTProduct.
                    val product = callToAction.itemContext.item as OTTProduct
                    showPreOrderContentNotAvailable(product.getFormattedReleaseDate())
                }
            }
        } else if (action is ItemAction.Trailer) {
            // The trailer id comes from a Collection's trailerId, else an OTTProduct's
            // trailerVideoId; with neither, the click is ignored.
            val viewState = model.itemViewState.value.item
            val item = viewState as? Collection
            // Any item without a trailer id, including a null item, returns here before any event
            // is sent.
            val trailerId = item?.trailerId ?: (viewState as? OTTProduct)?.trailerVideoId ?: return
            val fragment = TvPlaybackFragment(trailerId, model.itemViewState.value.contextParent, analyticsScreen = tag)
            AnalyticsClient.sendEvent(
                eventType = PlatformEventType.WATCH_TRAILER_CTA,
                screen = Screen.COLLECTION_DETAIL,
                videoId = trailerId
            )
            tvHomeActivity?.navigateToFragment(fragment)
        } else if (action is ItemAction.MyList) {
            model.toggleMyList()
        } else if (action is ItemAction.Metadata) {
            // Parent metadata is loaded on click; the callback receives the parents and any error.
            model.loadParentMetaData() { parents, throwable ->
                val holder = model.itemViewState.value.item as? MetadataHolder
                // An error only matters when there is no interactive metadata to show; with
                // interactive metadata the dialog opens even if loading failed.
                if (throwable != null && holder != null && !holder.hasInteractiveMetadata) {
                    showCouldNotLoadContentError {}
                } else if (holder != null && holder.hasInteractiveMetadata) {
                    // A fresh dialog is built on each click from the loaded parents and the item's
                    // cast, crew, genres and tags.
                    val dialog = TvMetadataDialog()
                    dialog.setMetadata(parents, holder.metadata?.cast, holder.metadata?.crew, holder.metadata?.genres, holder.metadata?.tags)
                    // Selection goes two ways: a parent opens its details, and searchable metadata
                    // opens a search screen.
                    dialog.setOnItemSelected { parentMetadata ->
                        if (parentMetadata is ParentMetadata) {
                            // A parent with no id is ignored; otherwise a Collection holding only
                            // that id is pushed, and the new details screen loads the rest.
                            val parentId = parentMetadata.id ?: return@setOnItemSelected
                            tvHomeActivity?.navigateToFragment(
                                newInstance(
                                    ItemContext(
                                        Collection().apply { id = parentId },
                                        model.itemViewState.value.contextParent
                                    )
                                )
                            )
                        } else if (parentMetadata is SearchableMetadata) {
                            // Each searchable metadata type maps to its own click event; other
                            // types send no event but still open the search.
                            val eventType = when (parentMetadata) {
                                is CastMember -> PlatformEventType.METADATA_CAST_CLICK
                                is CrewMember -> PlatformEventType.METADATA_CREW_CLICK
                                is Genre -> PlatformEventType.METADATA_GENRE_CLICK
                                is Tag -> PlatformEventType.METADATA_TAG_CLICK
                                else -> null
                            }
                            eventType?.let {
                                AnalyticsClient.sendEvent(
                                    eventType = it,
                                    screen = screen,
                                    videoId = model.itemViewState.value.item?.id,
                                    label = parentMetadata.queryValue
                                )
                            }
                            // Runs whether or not an analytics event was sent.
                            startMetadataSearchFragment(parentMetadata)
                        }
                    }
                    // Shown on the child fragment manager under its class-name tag, which is how
                    // onHiddenChanged finds it again.
                    dialog.show(childFragmentManager)
                }
            }
        }
    }

    /**
     * Only Collection items have their local resume entry removed; other items and a null item
     * leave resume data alone.
     */
    private fun clearLocalResume() {
        (model.itemViewState.value.item as? Collection)?.id?.let {
            ContinueWatchingInteractor.deleteLocalResumeInfoById(it)
        }
    }

    /**
     * Used when an action starts navigation; the parental gate helper decides whether to show a
     * gate with this event name or run the navigation directly.
     */
    private fun navigateToFragment(fragment: Fragment, eventName: String, data: Any? = null) {
        ParentalGateInteractor.createParentalGateOrDoAction(
            tvHomeActivity,
            eventName,
            data = data
        ) {
            tvHomeActivity?.navigateToFragment(fragment)
        }
    }

    /**
     * Hiding happens when another fragment is shown over this one; every side effect below is
     * reversed when the fragment is shown again.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // If this fragment is hidden, disable the back press listener and pass the
        // event on to the activity or parent fragment.
        onBackPressedCallback.isEnabled = !hidden

        // Posted so the focusable flag is set after pending layout; the description stays
        // unfocusable while hidden or disabled.
        view?.findViewById<View>(R.id.tvDetailsDescription)?.apply {
            post {
                // isEnabled here is the description view's own enabled state, not the back
                // callback's.
                isFocusable = isEnabled && !hidden
            }
        }

        // Entitlements may have changed on the screen that covered this one, so the CTAs and
        // my-list status are reloaded.
        if (!hidden) {
            refreshActions()
        }

        // Refresh the list rows when shown again.
        pagingAdapter.takeIf { !hidden }?.apply {
            // Rebinds every card in each ListRow so cards show current state after returning to
            // this screen.
            for (i in 0 until size()) {
                val row = get(i)
                if (row is ListRow) {
                    // Rows whose adapter is null are skipped.
                    row.adapter?.let { it.notifyItemRangeChanged(0, it.size()) }
                }
            }
        }

        // Hide or restore a metadata dialog along with this fragment.
        (childFragmentManager.findFragmentByTag(TvMetadataDialog::class.java.name) as? TvMetadataDialog)
            ?.also { metadataDialog ->
                if (hidden) {
                    // A hidden dialog keeps its fragment and state, so it can be shown again
                    // instead of rebuilt.
                    metadataDialog.dialog?.hide()
                } else {
                    // Focus is restored before the dialog is shown again.
                    metadataDialog.restoreFocus()
                    metadataDialog.dialog?.show()
                }
            }

        // Live polling follows visibility; the check restarts on show for every item type.
        if (hidden) {
            model.stopLiveCheck()
        } else {
            model.startLiveCheck()
        }
    }

    /**
     * The title shown uses a capitalized query, while the search itself uses the raw key and
     * value; for example "drama" is titled "Drama".
     */
    private fun startMetadataSearchFragment(parentMetadata: SearchableMetadata) {
        // Only the first character changes, using the default locale; values that already start
        // upper case or with a non-letter stay as they are.
        val query = parentMetadata.queryValue.replaceFirstChar { char ->
            if (char.isLowerCase()) char.titlecase(Locale.getDefault())
            else char.toString()
        }
        // The current item context is passed so the grid keeps its link to this item.
        val fragment = TvItemsGridFragment.newInstance(
            model.itemViewState.value.itemContext,
            query,
            Screen.METADATA_SEARCH,
            ItemsPagingSourceFactory.ContentType.MetadataSearch(parentMetadata.queryKey, parentMetadata.queryValue)
        )

        tvHomeActivity?.navigateToFragment(fragment)
    }

    /**
     * Fetches the deep-linked video only to confirm it can be loaded; playback is opened with the
     * requested id, not with the fetched object.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        // Uses the REMOTE fetch strategy on the io scheduler, and navigation happens on the main
        // thread.
        BrandInteractor.siteApiClient.video(videoId)
            .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = {
                    // Errors are ignored.
                },
                onNext = {
                    // Open playback for the deep-linked video.
                    tvHomeActivity?.navigateToFragment(
                        TvPlaybackFragment(videoId, model.itemViewState.value.contextParent, analyticsScreen = this@TvItemDetailsFragment.tag)
                    )
                }
            )
            .addTo(compositeDisposable)
    }

    /**
     * Load the background and foreground images for the current item.
     */
    internal fun loadBackgroundImages() {
        // Nothing loads until the item exists; each image view is skipped when it is missing.
        model.itemViewState.value.item?.let { item ->
            backgroundImageView?.let { backgroundImage ->
                val blurredImageUrl = (item as? Collection)?.getBlurredFullArtBackground()
                    ?: item.thumbnails?.aspectRatio16by9?.blurred
                // If we already loaded this, move on.
                if (backgroundImage.getTag(backgroundImage.id) == blurredImageUrl) {
                    // Returns only from the background block, so the foreground art is still
                    // checked.
                    return@let
                }

                // One count per request, released by BackgroundRequestListener on success or
                // failure.
                idling.take()
                // The tag is keyed by the view's own id and set before loading, so a second call
                // during a pending load is skipped.
                backgroundImage.setTag(backgroundImage.id, blurredImageUrl)

                // The blurred URL has "blur=180" replaced with "blur=800" before loading; URLs
                // without that text load unchanged, and a null URL gives Glide a null model.
                Glide.with(VHXApplication.context)
                    .load(blurredImageUrl?.replace("blur=180", "blur=800"))
                    .placeholder(ThemeManager.getPlaceholderDrawable(backgroundImage.context))
                    .transition(
                        DrawableTransitionOptions.with(TransitionFactory<Drawable> { _, _ ->
                            DrawableCrossFadeTransition(CROSS_FADE_DURATION, false)
                        })
                    )
                    .addListener(BackgroundRequestListener(backgroundImage))
                    .into(backgroundImage)
            }

            // Only Collection items have full-art foregrounds; for others the views keep their
            // current visibility.
            foregroundImageView?.let { foregroundImage ->
                val imageUrl = (item as? Collection)?.getFullArtBackground()

                // The views become visible before the tag check, so cached art is shown again even
                // when no new load starts.
                imageUrl?.let {
                    foregroundImageView?.visibility = View.VISIBLE
                    foregroundImageViewGradient?.visibility = View.VISIBLE

                    // If we already loaded this, move on.
                    if (foregroundImage.getTag(foregroundImage.id) == imageUrl) {
                        // Returns from loadBackgroundImages itself; this is the last block, so
                        // nothing is skipped.
                        return
                    }
                    // Same balance as the background: one take per started request.
                    idling.take()
                    foregroundImage.setTag(foregroundImage.id, imageUrl)

                    Glide.with(foregroundImage.context.applicationContext)
                        .load(imageUrl)
                        .addListener(BackgroundRequestListener(foregroundImage))
                        .into(foregroundImage)
                }
            }
        }
    }

    /**
     * Null until an item is loaded, so callers compare with true.
     */
    fun isSeries(): Boolean? =
        model.itemViewState.value.item?.isSeries()

    fun isPlaylist(): Boolean? =
        model.itemViewState.value.item?.isPlaylist()

    /**
     * False both for other item types and when nothing is loaded.
     */
    fun isVideo(): Boolean =
        model.itemViewState.value.item is Video

    /**
     * Fades the full-art foreground out when scrolled away from the top row
     * and back in when the top row is selected again.
     */
    inner class BackgroundBlurScrollListener : RecyclerView.OnScrollListener() {
        /**
         * Acts only when scrolling stops or settles, so the art fades once per move rather than on
         * each scroll step.
         */
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            // Settling covers programmatic selection such as setSelectedPosition(0, true) from the
            // back callback.
            if (newState == RecyclerView.SCROLL_STATE_IDLE || newState == RecyclerView.SCROLL_STATE_SETTLING) {
                val selectedPosition = (recyclerView as? VerticalGridView)
                    ?.selectedPosition

                // A null position (grid not a VerticalGridView) counts as not at the top and fades
                // the art out.
                if (selectedPosition != 0) {
                    foregroundImageView?.fadeOut()
                    foregroundImageViewGradient?.fadeOut()
                }
                // Bring them back at the top row.
                else {
                    foregroundImageView?.fadeIn()
                    foregroundImageViewGradient?.fadeIn()
                }
            }
        }
    }

    /**
     * Glide request listener that releases the idling balance when a load finishes
     * and clears the image view's tag when the load fails.
     */
    inner class BackgroundRequestListener(private val imageView: WeakReference<ImageView>) : RequestListener<Drawable> {

        /**
         * Convenience constructor; the weak reference lets the image view be collected while a
         * request is still pending.
         */
        constructor(imageView: ImageView) : this(WeakReference(imageView))

        /**
         * Clearing the tag lets the next loadBackgroundImages call retry the same URL.
         */
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            // Skipped when the view has already been collected.
            imageView.get()?.run {
                setTag(id, null)
            }

            // Released on failure too, so a broken image does not keep the idling count raised.
            idling.release()

            // Returning false lets Glide handle the failure normally, showing its error or
            // placeholder drawable.
            return false
        }

        /**
         * Returning false here lets Glide set the drawable with the configured cross-fade.
         */
        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>?,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // Balances the take() made when this request started.
            idling.release()

            return false
        }
    }

    //
    // Coming soon (unavailable) access check
    //

    private fun attachComingSoonOverlay(root: FrameLayout) {
        // The model calls this callback when access to a coming-soon item is denied; it updates
        // the overlay, then navigates, in the view's lifecycle scope.
        model.onComingSoonAccessDenied = { accessDenied ->
            viewLifecycleOwner.lifecycleScope.launch {
                updateComingSoonOverlayVisibility()
                navigateToComingSoon(accessDenied)
            }
        }
        // Starts GONE and focusable so updateComingSoonOverlayVisibility can show it and move
        // focus into it.
        comingSoonOverlay = ComposeView(root.context).apply {
            visibility = View.GONE
            // Clickable and focusable so key and touch input stop at the overlay instead of
            // reaching the details underneath.
            isClickable = true
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
            setContent {
                AppTheme {
                    ComingSoonContent()
                }
            }
        }
        // Full size, so it covers the whole details layout when visible.
        root.addView(comingSoonOverlay, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ))
    }

    // Full-screen overlay covering the details of a coming soon item.
    @Composable
    private fun ComingSoonContent() {
        // A black full-size box hides the details behind the overlay content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black)
        ) {
            // The ComposeView itself is passed so the overlay can work with its host view.
            comingSoonOverlay?.let { ComingSoonOverlay(this@TvItemDetailsFragment, it) }
        }
    }

    /**
     * Safe to call often: it returns early when the overlay is missing or already in the wanted
     * state, so focus is moved only on a real change.
     */
    internal fun updateComingSoonOverlayVisibility() {
        val overlay = comingSoonOverlay ?: return
        val shouldShow = isComingSoonItem()
        // Compares current and wanted state; for example, an already visible overlay with
        // shouldShow true returns here.
        if ((overlay.visibility == View.VISIBLE) == shouldShow) {
            return
        }
        overlay.visibility = if (shouldShow) View.VISIBLE else View.GONE
        val container = view?.findViewById<FrameLayout>(R.id.details_container)
        if (shouldShow) {
            // Blocking descendant focus keeps D-pad navigation from reaching the rows and actions
            // under the overlay.
            container?.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
            // Posted so the request runs after the overlay has been laid out as VISIBLE.
            overlay.post {
                overlay.requestFocus()
            }
        } else {
            container?.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
        }
    }

    /**
     * Only Video items can be coming soon; collections, products, live events and a null item give
     * false.
     */
    internal fun isComingSoonItem(): Boolean {
        val video = model.itemViewState.value.item as? Video
        return video?.isComingSoon == true
    }

    /**
     * Reads the same stored type name as shouldRespectAccess in onCreate, giving its inverse: true
     * for OttVideo and Video items.
     */
    private fun isDetailsRowCentered(): Boolean {
        val itemType = arguments?.getString("$ITEM.$ITEM_TYPE_ARGUMENT_KEY")
        return itemType == OttVideo::class.java.name || itemType == Video::class.java.name
    }

    /**
     * Reloads the CTAs and my-list status in the view model; used after a product load error and
     * when the fragment is shown again.
     */
    private fun refreshActions() {
        model.loadCtasAndMyListStatus()
    }

    /**
     * Consumes only D-pad down pressed on an action button of a series, moving focus to the
     * seasons content; every other key falls through.
     */
    override fun dispatch(event: KeyEvent?): Boolean {
        if (event != null &&
            event.action == KeyEvent.ACTION_DOWN &&
            view?.findFocus()?.id == androidx.leanback.R.id.lb_action_button &&
            isSeries() == true &&
            event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN
        ) {
            // Returns true even if the seasons view is not found, so the key is consumed either
            // way.
            view?.findViewById<View>(R.id.seasons_browse_content)?.requestFocus()
            return true
        }
        return false
    }

    /**
     * Builds a text code of the form prefix + three-digit HTTP status + "-" + three-digit local
     * code.
     */
    internal fun errorCodeFor(throwable: Throwable): String {
        // The HttpException may be the throwable itself or its direct cause; deeper causes are not
        // checked.
        val httpException = (throwable as? HttpException) ?: (throwable.cause as? HttpException)
        // Non-HTTP failures report status 0.
        val httpStatus = httpException?.code() ?: 0
        // HTTP failures use local code 0; otherwise a timeout gives 1, an unknown host 2, an
        // IOException with message "Canceled" 3, any other IOException 4, and anything else 9.
        val errorCode = if (httpException != null) {
            0
        } else {
            when (throwable) {
                is SocketTimeoutException -> 1
                is UnknownHostException -> 2
                is IOException -> if (throwable.message == "Canceled") 3 else 4
                else -> 9
            }
        }
        // For example an HTTP 404 gives prefix + "404-000", and a socket timeout gives prefix +
        // "000-001".
        return "%s%03d-%03d".format(getString(R.string.subscription_setting_things_up_error_code_text), httpStatus, errorCode)
    }

    @Suppress("UNCHECKED_CAST")
    private fun getItemContextOnLiveAndUpcomingRow(): ItemContext<OttVideo>? {
        // Takes the first LatestLiveEventVideoRow and reads its first card; a missing row, adapter
        // or non-item card yields null.
        val row = pagingAdapter.items.find { it is LatestLiveEventVideoRow } as? LatestLiveEventVideoRow
        return (row?.adapter?.get(0) as? CardPresenter.CardItem.Item)?.itemContext as ItemContext<OttVideo>?
    }

    /**
     * The event-name constants are used both when a parental gate is requested and when its answer
     * is routed in onViewCreated, so the two must stay equal.
     */
    companion object {
        /**
         * Key under which the item context is stored in the arguments; the item type is read under
         * this key plus "." plus ITEM_TYPE_ARGUMENT_KEY.
         */
        const val ITEM = "TvItemDetailsFragment.Item"
        /**
         * When set, back pops the back stack to the entry with this tag; with flags 0 that entry
         * itself stays on the stack.
         */
        private const val POP_BACK_STACK_TAG = "POP_BACK_STACK_TAG"
        private const val ITEM_TYPE_ARGUMENT_KEY = "FragmentBundleHelper.ItemType"
        /**
         * Cross-fade duration in milliseconds for the blurred background.
         */
        private const val CROSS_FADE_DURATION = 200
        /**
         * Deep-link video id stored as a long; only positive values start playback in onCreate.
         */
        private const val DEEP_LINK_VIDEO_ID_EXTRA = "video.id"

        const val SUBSCRIPTION = "TvItemDetailsFragment.subscription"
        const val SIGN_IN = "TvItemDetailsFragment.signIn"
        const val SIGN_UP = "TvItemDetailsFragment.signUp"
        const val RESUME_ASSOCIATION = "TvItemDetailsFragment.resumeAssociation"
        const val TVOD_PURCHASE = "TvItemDetailsFragment.tvodPurchase"

        /**
         * Three days, which is 259,200 seconds.
         */
        val DEFAULT_RENTAL_PERIOD_SECONDS = TimeUnit.DAYS.toSeconds(3)

        /**
         * Plain entry point: back is handled by the activity rather than by popping to a tag.
         */
        fun newInstance(itemContext: ItemContext<*>): TvItemDetailsFragment {
            return TvItemDetailsFragment().apply {
                arguments = Bundle().also { args ->
                    FragmentBundleHelper.putItemContext(args, ITEM, itemContext)
                }
            }
        }

        /**
         * Same as the one-argument form, plus a back-stack tag; a null tag behaves like the
         * one-argument form, because the back handler defers to the activity when no tag is found.
         */
        fun newInstance(itemContext: ItemContext<*>, tag: String?): TvItemDetailsFragment {
            return TvItemDetailsFragment().apply {
                arguments = Bundle().also { args ->
                    FragmentBundleHelper.putItemContext(args, ITEM, itemContext)
                    // A null tag is stored as a null string, which the back handler reads as no
                    // tag.
                    args.putString(POP_BACK_STACK_TAG, tag)
                }
            }
        }

        /**
         * The collection starts with only its id; the rest loads through the item context, and the
         * video id triggers playback from onCreate when positive.
         */
        fun newInstanceForDeepLink(collectionId: Long, videoId: Long, contextParent: ContextParent? = null): TvItemDetailsFragment {
            val collection = Collection().apply { id = collectionId }
            return newInstance(ItemContext(collection, contextParent)).apply {
                // Added after newInstance has created the arguments bundle, so the bundle is never
                // null here.
                arguments?.putLong(DEEP_LINK_VIDEO_ID_EXTRA, videoId)
            }
        }

        /**
         * Hours are truncated: 49 hours gives DAYS, 48 hours 59 minutes (48 whole hours) gives
         * HOURS, 1 hour gives HOURS, and 59 minutes or any negative value gives MINUTES.
         */
        fun resolveTimeSpanUnit(millis: Long): ReadableRelativeTimeSpan.TimeSpanUnit = when {
            TimeUnit.MILLISECONDS.toHours(millis) > 48 -> ReadableRelativeTimeSpan.TimeSpanUnit.DAYS
            TimeUnit.MILLISECONDS.toHours(millis) >= 1 -> ReadableRelativeTimeSpan.TimeSpanUnit.HOURS
            else -> ReadableRelativeTimeSpan.TimeSpanUnit.MINUTES
        }
    }
}
