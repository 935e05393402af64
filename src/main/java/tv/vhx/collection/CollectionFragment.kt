/*
 * Shows one collection, either as a full detail page with a collapsing header or as a category
 * browse list, and routes taps on its items to video, collection, purchase or trailer screens. The
 * arguments decide the mode through isCategoryFragment, which picks the layout, toolbar menu, list
 * layout and whether the header animates. In onViewCreated, a published local read of the
 * collection stores it in `collection` and calls setupViews, and a remote read chained after that
 * read refreshes only the subtitle. The enter transition is postponed in onCreate and started
 * either at once for categories or when the thumbnail load ends, and item taps are ignored until
 * it has started. Rx subscriptions collect in `disposables`, which is cleared only in onDestroy.
 */
package tv.vhx.collection

import android.animation.ArgbEvaluator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.SharedElementCallback
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.crashlytics.android.Crashlytics
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.launch
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Product
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.formattedSeasonsText
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.api.models.rating.RatingType
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.extension.debugLog
import tv.vhx.extension.lazyBind
import tv.vhx.extension.scheduleStartPostponedTransition
import tv.vhx.home.HomeActivity
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseFragment
import tv.vhx.ui.collections.CollectionActionType
import tv.vhx.ui.collections.CollectionAdapter
import tv.vhx.ui.item.action.detailrow.DetailAction
import tv.vhx.ui.item.action.detailrow.DetailActionAdapter
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.ClickableTextSpan
import tv.vhx.util.Device
import tv.vhx.util.chromecast.ThemeMediaRouteButton
import tv.vhx.util.imaging.ImageHelper
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.metadata.MetadataSearchFragment

class CollectionFragment : ModalBaseFragment() {

    /**
     * Null until the first local load delivers on the main thread; replaced again by the remote
     * load and by loadCollection, and read by setupViews and fetchAndOpenVideo.
     */
    private var collection: Collection? = null

    // Lazy initializer for the `Product`.
    private val product: Product by lazy(ProductInitializer)

    /**
     * Milliseconds the shared thumbnail's animation takes, recorded in onMapSharedElements;
     * setupSubtitle waits this long before showing the remote subtitle so it appears after the
     * image has settled.
     */
    private var sharedElementAnimationDuration: Long = 0
    private var wasGrantedAccess: Boolean = false
    /**
     * Set when the app goes to the background and consumed by refreshIfNeeded, which resets the
     * item list once and clears it.
     */
    private var shouldRefresh: Boolean = false

    private val collectionItemsRecyclerView: RecyclerView? by lazyBind(R.id.collection_items_view)

    internal val toolbar: Toolbar? by lazyBind(R.id.collection_toolbar)
    private val trailerButton: TextView? by lazyBind(R.id.collection_info_trailer)
    private val detailActionsView: RecyclerView? by lazyBind(R.id.collection_detail_actions)

    /**
     * Scoped to this fragment; because the factory takes isCategoryFragment when the model is
     * first created, the mode must already be readable from the arguments on first access.
     */
    private val itemDetails by lazy { ViewModelProvider(this, ItemDetailsViewModel.Factory(isCategoryFragment))[ItemDetailsViewModel::class.java] }

    /**
     * Only assigned for non-category pages, so the header's offset listener tints it there and is
     * a no-op otherwise.
     */
    private var mediaRouteButton: ThemeMediaRouteButton? = null

    private var disposables = CompositeDisposable()

    /**
     * Fraction of the app bar's scroll range already collapsed, 0f when fully expanded and 1f when
     * fully collapsed.
     */
    private var appbarOffsetPercentage = 0f

    /**
     * Caches the collapsing toolbar's original expanded bottom margin the first time it is halved,
     * so later halvings start from it instead of compounding.
     */
    private var baseExpandedTitleMarginBottom: Int? = null

    /**
     * Arguments win whenever they exist, even without the key: getBoolean then returns false, as
     * for a fragment made by the id-based newInstance without isCategoryFragment. Only with no
     * arguments does it fall back to the loaded type, where "" or "dynamic" count as a category,
     * and with neither it is false.
     */
    val isCategoryFragment: Boolean
        get() {
            arguments?.let { arguments ->
                return arguments.getBoolean(IS_CATEGORY_FRAGMENT)
            }

            collection?.let { collection ->
                return when (collection.type) {
                    "", "dynamic" -> true
                    else -> false
                }
            }

            return false
        }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Records how long the incoming shared thumbnail animates, so the subtitle appearance can
        // be delayed by that much.
        setEnterSharedElementCallback(object : SharedElementCallback() {
            override fun onMapSharedElements(names: List<String>?, sharedElements: MutableMap<String, View>?) {
                super.onMapSharedElements(names, sharedElements)

                arguments?.let { arguments ->
                    arguments.getString("transition_name")?.let { transitionName ->
                        sharedElements?.get(transitionName)?.let { sharedImage ->
                            val compat = ViewCompat.animate(sharedImage)
                            // Duration plus start delay is the time until the shared view's
                            // animation ends, for example 300 + 50 gives a 350 ms subtitle delay.
                            sharedElementAnimationDuration = compat.duration + compat.startDelay
                        }
                    }
                }
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Holds the enter transition until the thumbnail is ready (or until onViewCreated for
        // categories), so the shared image does not animate from an empty view.
        postponeEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // Category collections use the generic list layout; all others use the detail layout with
        // the collapsing header.
        val layout = if (isCategoryFragment) {
            R.layout.fragment_generic_collection
        } else {
            R.layout.fragment_collection
        }

        // Only non-category pages on tablets are shown as a modal.
        useModalLayout = (Device.type == Device.Type.TABLET && !isCategoryFragment)

        return super.inflate(inflater, layout, container)?.also { view ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Prepare transition
                val collectionThumbImage = view.findViewById<View>(R.id.collection_thumb)
                val transitionName = arguments?.getString("transition_name")
                // Without both the thumbnail view and a non-empty transition name there is nothing
                // to pair with, so no shared-element or fade transitions are set.
                if (collectionThumbImage != null && !transitionName.isNullOrEmpty()) {
                    ViewCompat.setTransitionName(collectionThumbImage, transitionName)
                    sharedElementEnterTransition = TransitionInflater.from(requireContext()).inflateTransition(R.transition.image_scale_transition)
                    // Non-shared views fade in over 250 ms after a 50 ms delay.
                    enterTransition = Fade().setStartDelay(50).setDuration(250)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Subscribes to the collection loads; results arrive later on the main thread through
        // observeOn, so `collection` is still unset for the setupViews call below on a first
        // creation.
        loadCollectionFromArguments()

        // Categories have no shared thumbnail to wait for, so the postponed transition starts
        // right away.
        if (isCategoryFragment) {
            // Category collections start the postponed transition immediately.
            startPostponedEnterTransition()
        }

        // Open the video passed in the arguments, if any.
        val videoId = arguments?.getLong(VIDEO_ID_EXTRA, 0) ?: 0

        // A missing id reads as 0, so only a positive id opens a video.
        if (videoId > 0) {
            fetchAndOpenVideo(videoId)
        }

        toolbar?.let { toolbar ->
            toolbar.title = ""
            // Categories take the back icon from the theme; detail pages show a light back arrow
            // on phones and a light close icon elsewhere, matching the modal layout used on
            // tablets.
            toolbar.setNavigationIcon(when {
                isCategoryFragment -> ThemeManager.getAttributeDrawableResId(toolbar.context, R.attr.actionBarBackDrawable)
                Device.type == Device.Type.PHONE -> R.drawable.ic_arrow_back_light
                else -> R.drawable.ic_close_light
            })
            toolbar.setNavigationOnClickListener {
                activity?.onBackPressed()
            }
            toolbar.setOnMenuItemClickListener { menuItem ->
                onToolbarOptionsItemSelected(menuItem)
            }
            // Only the category menu contains the filter item handled in
            // onToolbarOptionsItemSelected.
            toolbar.inflateMenu(if (isCategoryFragment) {
                R.menu.menu_collection_with_filter
            } else {
                R.menu.menu_collection
            })

            toolbar.menu?.let { menu ->
                // Setup the cast button.
                homeActivity?.setUpMediaRouteButton(menu, R.id.action_cast)

                // Detail pages keep the cast button so the header scroll can recolour it; it
                // starts in the dark theme's primary text colour.
                if (!isCategoryFragment) {
                    mediaRouteButton = menu.findItem(R.id.action_cast)?.actionView as? ThemeMediaRouteButton
                    mediaRouteButton?.setTintColor(ContextCompat.getColor(toolbar.context, R.color.dark_theme_primary_text_color))
                }
            }
        }

        // Does visible work only when `collection` is already set, as when the view is recreated
        // after the fragment kept its collection; on a first load the local load's subscriber
        // calls it again.
        setupViews()

        // The thumbs of the details' action row; My List, trailer and share have the page's own buttons.
        val detailActions = DetailActionAdapter { action ->
            when (action) {
                is DetailAction.Like -> itemDetails.toggleRating(RatingType.LIKE)
                is DetailAction.NotForMe -> itemDetails.toggleRating(RatingType.DISLIKE)
                else -> {}
            }
        }
        // Taps on the like and not-for-me thumbs toggle the rating through the view model; any
        // other action is ignored here.
        detailActionsView?.adapter = detailActions
        // Collected in the view's lifecycle scope, so collection stops when the view is destroyed;
        // only the like and not-for-me actions reach the row, and a null state submits a null
        // list.
        viewLifecycleOwner.lifecycleScope.launch {
            itemDetails.itemDetailsViewState.collect { state ->
                detailActions.submitList(state?.detailActions?.filter { it is DetailAction.Like || it is DetailAction.NotForMe })
            }
        }
    }

    /**
     * The isAuthenticated value is not read; the item list is reloaded and its resume layout
     * refreshed for whatever the new access state is.
     */
    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        wasGrantedAccess = PermissionManager.hasPermission()
        (collectionItemsRecyclerView?.adapter as? CollectionAdapter)?.let { collectionAdapter ->
            collectionAdapter.reset()
            collectionAdapter.refreshCollectionInfoResumeLayout()
        }
    }

    /**
     * Used for a failed local load or missing arguments: shows an error toast and leaves the
     * screen.
     */
    private fun onFailedToLoadCollection() {
        VHXApplication.showToast(R.string.general_content_load_title_error)
        activity?.onBackPressed()
    }

    /**
     * The fetched video only serves as a signal that the id can be loaded; the detail screen is
     * built from the ids and opened on every emission, tagged with the video id. Errors are only
     * logged, so a bad id leaves the collection showing.
     */
    private fun fetchAndOpenVideo(videoId: Long) {
        // Called from onViewCreated while the collection load is pending, so collection?.id may
        // still be null when the detail screen is created.
        val api = VimeoOTTApiClient.product(product)
        api.video(videoId)
                .get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            debugLog("Could not open VideoDetailFragment", it)
                        },
                        onNext = {
                            val videoDetailFragment = VideoDetailFragment.newInstance(videoId, collection?.id, true)
                            homeActivity?.navigateToFragment(videoDetailFragment, videoId.toString())
                        }
                ).addTo(disposables)
    }

    /**
     * Only tablets react: the list layout is rebuilt so a category grid switches between 3 and 4
     * columns, and the return transition fades instead of moving the thumbnail back.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (Device.type == Device.Type.TABLET) {
            context?.let { context ->
                setupRecyclerViewLayoutManager(context)
            }

            // Exclude the thumbnail from the return transition on tablets.
            sharedElementReturnTransition = Fade()
                    .excludeTarget(R.id.collection_thumb, true)
        }
    }

    /**
     * Pushes the search over the collection content as a child fragment; the class name serves as
     * both tag and back-stack name so onBackPressed can find and pop it.
     */
    internal fun showMetadataSearch(metadata: Metadata) {
        val fragment = MetadataSearchFragment.newInstance(metadata).apply {
            refreshIfEmpty()
        }
        childFragmentManager
                // Add a FragmentTransaction
                .beginTransaction()
                // Animate the modal transition
                .setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                // Add fragment into view
                .add(R.id.collection_content, fragment, MetadataSearchFragment::class.java.name)
                // Allow transaction to be popped from the stack
                .addToBackStack(MetadataSearchFragment::class.java.name)
                // Execute work
                .commit()
    }

    /**
     * Returns without doing anything while `collection` is null; otherwise it binds the header,
     * wires the scroll effects on detail pages and builds a new adapter that replaces the list's
     * adapter.
     */
    private fun setupViews() {
        collection?.let { collection ->

            val thumbnailView = findViewById<ImageView>(R.id.collection_thumb)
            // Loads the medium thumbnail into the header image.
            ImageHelper.load(thumbnailView, collection.thumbnail?.medium,
                    0,
                    object : RequestListener<Drawable> {
                        // Returning false lets the image loader still place the drawable into the
                        // view; the listener only adds the transition start.
                        override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                            // Schedule the postponed transition
                            thumbnailView?.let { view ->
                                scheduleStartPostponedTransition(view)
                            }
                            return false
                        }

                        // Starting the transition on failure too keeps the postponed screen from
                        // waiting forever for an image that will not arrive.
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                            // Schedule the postponed transition as fallback, even on failure
                            thumbnailView?.let { view ->
                                scheduleStartPostponedTransition(view)
                            }
                            return false
                        }
                    }
            )

            val titleView = findViewById<TextView>(R.id.collection_info_title)?.apply {
                text = collection.name

                // The title's colour is the text colour ThemeManager picks for the theme's default
                // bar colour.
                val i = ThemeManager.getAttributeColor(context, R.attr.defaultBarColor)
                setTextColor(ThemeManager.getTextColor(i))
            }

            // The collapsed title starts invisible and is faded in by the offset listener only
            // near full collapse.
            val collapsedTitleView = findViewById<TextView>(R.id.collapsed_title)?.apply {
                val actionBarColor = ThemeManager.getActionBarColor(context);
                text = collection.name
                setTextColor(ThemeManager.getTextColor(actionBarColor));
                alpha = 0f
            }

            setupSubtitle(collection)

            // Categories have no collapsing header, so the name goes in the toolbar title instead.
            if (isCategoryFragment) {
                toolbar?.title = collection.name
            } else {
                val extraInfoView = findViewById<TextView>(R.id.collection_info_subtitle)
                val appBarLayout = findViewById<AppBarLayout>(R.id.collection_app_bar_layout)
                appBarLayout?.let { layout ->
                    val bottomDropShadow = findViewById<View>(R.id.collection_bottom_drop_shadow)
                    val actionBarTintColor = ThemeManager.getActionBarTintColor(requireContext())
                    // Resolves the theme's action bar height, which sets where the collapsed title
                    // begins to fade in.
                    val styledAttributesHasValue = ThemeManager.getAttributeDimension(requireContext(), android.R.attr.actionBarSize)
                    val actionBarSize = resources.getDimension(styledAttributesHasValue)

                    layout.addOnOffsetChangedListener(object : AppBarLayout.OnOffsetChangedListener {
                        // verticalOffset runs from 0 when expanded to minus the total scroll range
                        // when collapsed, and every fade below is driven by the collapsed fraction
                        // derived from it.
                        override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
                            val totalScrollRange = appBarLayout.totalScrollRange
                            // Fraction of collapse at which only one action bar height is left to
                            // scroll; for a 600 px range and a 150 px bar this is 0.75.
                            val thresholdPoint = 1f - (actionBarSize / layout.totalScrollRange)
                            // Fade shadow towards 1/2 anim
                            appbarOffsetPercentage = abs(verticalOffset).toFloat() / totalScrollRange.toFloat()
                            // The drop shadow fades twice as fast and is clamped at zero, so it is
                            // gone halfway: at 0.25 collapsed its alpha is 0.5, at 0.6 it is 0.
                            val dropShadowAlpha = 1f - (appbarOffsetPercentage * 2)
                            bottomDropShadow?.alpha = if (dropShadowAlpha >= 0) dropShadowAlpha else 0f
                            thumbnailView?.alpha = 1f - appbarOffsetPercentage
                            // Blends from white when expanded to the action bar tint when
                            // collapsed, and is applied to the navigation icon and cast button.
                            val animatedValue = ArgbEvaluator().evaluate(appbarOffsetPercentage, Color.WHITE, actionBarTintColor) as Int
                            toolbar?.navigationIcon?.setColorFilter(animatedValue, PorterDuff.Mode.SRC_IN)
                            // The toolbar background goes from fully opaque (255) when expanded to
                            // fully transparent (0) when collapsed.
                            toolbar?.background?.alpha = ((1f - appbarOffsetPercentage) * 255).toInt()
                            mediaRouteButton?.setTintColor(animatedValue)
                            titleView?.alpha = (1f - appbarOffsetPercentage)
                            extraInfoView?.alpha = (1f - appbarOffsetPercentage)

                            // With a 600 px range and 150 px bar the threshold is 0.75, so the
                            // edge is 450 px; at offset -525 the alpha is (525 - 450) / 150 = 0.5,
                            // and at -600 it reaches 1.
                            if (collapsedTitleView != null) {
                                var alpha = 0f
                                if (appbarOffsetPercentage >= thresholdPoint) {
                                    val minEdge = thresholdPoint * totalScrollRange
                                    alpha = (abs(verticalOffset) - minEdge) / (totalScrollRange - minEdge)
                                }

                                collapsedTitleView.alpha = alpha
                            }
                        }
                    })
                }
            }

            // Because the default is passed, this is -1 rather than null when no season was given,
            // and null only without arguments.
            val seasonId: Long? = arguments?.getLong(COLLECTION_SEASON_EXTRA, -1)

            val collectionAdapter = CollectionAdapter(product, collection, isCategoryFragment, seasonId)
            // A successful item fetch hides any no-network overlay shown earlier.
            collectionAdapter.setOnFetchItemsSuccess {
                hideNoNetworkOverlay()
            }

            context?.let { context ->
                setupRecyclerViewLayoutManager(context)
            }

            // Taps are ignored until the postponed transition has started, so no navigation can
            // begin while the entrance animation is pending.
            collectionAdapter.setOnCollectionActionListener { collectionActionType ->
                // Handle adapter taps only once the postponed transition has started
                if (hasStartedPostponedTransition) {
                    when (collectionActionType) {
                        is CollectionActionType.SelectedItem -> {
                            var containerFragment: ModalBaseFragment? = null
                            val item = collectionActionType.item
                            when (item) {
                                is Video -> {
                                    val videoId = item.id

                                    // If the video is not free, is opened on fullscreen and the
                                    // user is not logged in, flag to start watching after
                                    // authentication and launch the subscription gate.
                                    if (!item.isFree && collectionActionType.onFullscreen && !VHXApplication.preferences.isLoggedIn) {
                                        arguments?.putBoolean(START_WATCHING_ON_AUTHENTICATION, true)

                                        homeActivity?.launchSubscriptionGate(
                                                LaunchOptions(
                                                        launchAnimation = LaunchAnimation.SLIDE
                                                )
                                        )
                                    } else {
                                        containerFragment = VideoDetailFragment.newInstance(videoId, collectionActionType.parentId, collectionActionType.onFullscreen)
                                    }
                                }
                                is Collection -> {
                                    // A nested collection opens in another fragment of this class,
                                    // whose category mode comes from the item's type.
                                    containerFragment = newInstance(item)
                                }
                                is Purchase -> {
                                    containerFragment = PurchaseFragment.newInstance(item.id)
                                }
                                else -> Crashlytics.logException(Exception("Invalid item. The item must be a Video, Collection or Purchase, but received a ${item::class.java.simpleName} instead."))
                            }

                            // Nothing is navigated to when the gate was launched or the item type
                            // was not recognised, because the target fragment stays null.
                            containerFragment?.let {
                                // The item id also serves as the navigation tag.
                                val tag = item.id.toString()

                                // Check if `View` is shared element transition
                                // Category collections do not share element transitions
                                val sharedElement = collectionActionType.view?.findViewById<View>(R.id.item_thumb).takeUnless {
                                    (item as? Collection)?.type == "category"
                                }
                                homeActivity?.navigateToFragment(containerFragment, tag, sharedElement)
                            }
                        }
                        is CollectionActionType.PermissionRequired -> {
                            // Stores the add-to-My-List flag in the arguments before launching the
                            // subscription gate.
                            arguments?.putBoolean(ADD_TO_MY_LIST_ON_AUTHENTICATION, true)
                            homeActivity?.launchSubscriptionGate(
                                    LaunchOptions(
                                            launchAnimation = LaunchAnimation.SLIDE
                                    )
                            )
                        }
                        is CollectionActionType.WatchTrailer -> {
                            val tag = collectionActionType.trailerId.toString()
                            val containerFragment = VideoDetailFragment.newInstanceForTrailer(collectionActionType.trailerId)
                            homeActivity?.navigateToFragment(containerFragment, tag)
                        }
                        is CollectionActionType.NetworkError -> showNoNetworkOverlay()
                        else -> {}
                    }
                }
            }

            // Show Trailer Button
            trailerButton?.apply {
                // Shown only on phones and only when the collection has a trailer id above zero;
                // otherwise the button takes no space.
                visibility = if (Device.type == Device.Type.PHONE && collection.trailerId > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }

                // The listener receives the button, a one-second interval in milliseconds, the
                // collection and the new adapter.
                setOnClickListener(TrailerClickListener(
                        this,
                        TimeUnit.SECONDS.toMillis(1),
                        collection,
                        collectionAdapter
                ))
            }

            // Set last, after the listeners are attached, so the list shows the fully wired
            // adapter.
            collectionItemsRecyclerView?.adapter = collectionAdapter
        }
    }

    /**
     * Builds the subtitle from clickable tag names and, for series, a season count; animated calls
     * are the remote update and wait for the shared thumbnail to finish.
     */
    private fun setupSubtitle(collection: Collection, animateSubtitleAppearance: Boolean = false) {
        val subtitleTextView = findViewById<TextView>(R.id.collection_info_subtitle)

        val tagsList = ArrayList<CharSequence>()
        collection.tags?.forEach { tag ->
            val clickableSpan = ClickableTextSpan(SubtitleTagAction(tag, this, tagsList))
            SpannableString(tag.name).apply {
                // The span covers the whole tag name, so tapping any part of it triggers the tag
                // action.
                setSpan(clickableSpan, 0, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                tagsList.add(this)
            }
        }
        // joinTo separates entries with ", " and keeps each tag's span, so tags "Drama" and
        // "Comedy" give "Drama, Comedy" with two clickable parts.
        var subtitle = tagsList.joinTo(SpannableStringBuilder())

        // For series the season text comes first, lowercased in the default locale; with 3 seasons
        // and the tags above the result reads "3 …, Drama, Comedy", and with no tags only the
        // season text remains.
        if (collection.type == "series") {
            val seasonsSubtitleString = StringBuilder().apply {
                append(collection.seasonsCount)
                append(" ")
                append(collection.formattedSeasonsText)
            }.toString().lowercase(Locale.getDefault())
            val itemsList = ArrayList<CharSequence>()
            itemsList.add(seasonsSubtitleString)
            if (tagsList.isNotEmpty()) {
                itemsList.add(subtitle)
            }
            subtitle = itemsList.joinTo(SpannableStringBuilder())
        }

        // The first local setup shows the subtitle at once; the remote update waits the recorded
        // shared-element time.
        val delay = if (animateSubtitleAppearance) { sharedElementAnimationDuration } else { 0L }
        val contentContainer = findViewById<ViewGroup>(R.id.collection_content)

        // Posting on the fragment's view means nothing runs when the view is gone, and the change
        // happens after pending layout work.
        view?.postDelayed({
            if (animateSubtitleAppearance) {
                // Animates the layout change of showing or hiding the subtitle inside the content
                // container.
                contentContainer?.let { TransitionManager.beginDelayedTransition(it) }
            }

            // Update subtitle
            if (subtitle.isNotBlank()) {
                subtitleTextView?.let {
                    // Without a link movement method the tag spans would not receive taps.
                    it.movementMethod = LinkMovementMethod.getInstance()
                    it.text = SpannedString(subtitle)
                    it.visibility = View.VISIBLE
                }
            } else {
                // Reduce expanded title margin when there is no subtitle
                findViewById<CollapsingToolbarLayout>(R.id.collection_collapsing_toolbar_layout)?.apply {
                    // Halves the layout's original margin, however often this branch runs, e.g.
                    // 32px becomes 16px.
                    val baseMargin = baseExpandedTitleMarginBottom ?: expandedTitleMarginBottom.also { baseExpandedTitleMarginBottom = it }
                    // For a layout margin of 32 px this sets 16 px, also on a repeated run,
                    // because the cached original is used.
                    expandedTitleMarginBottom = baseMargin / 2
                }
                subtitleTextView?.visibility = View.GONE
            }

        }, delay)
    }

    /**
     * Only category pages get a grid on tablets, 3 columns in portrait and 4 in landscape, or a
     * list on phones, with adjusted side and top padding; detail pages always use a plain vertical
     * list.
     */
    private fun setupRecyclerViewLayoutManager(context: Context) {
        if (isCategoryFragment) {
            val paddingPixels: Int
            val itemPadding: Int
            when (Device.type) {
                Device.Type.TABLET -> {
                    collectionItemsRecyclerView?.layoutManager = GridLayoutManager(context, if (Device.orientation == Configuration.ORIENTATION_PORTRAIT) 3 else 4)
                    paddingPixels = resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
                    itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
                else -> {
                    collectionItemsRecyclerView?.layoutManager = LinearLayoutManager(context)
                    paddingPixels = resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
                    itemPadding = resources.getDimensionPixelSize(R.dimen.browse_item_padding)
                }
            }

            // Subtracting the item padding keeps the outer gap equal to the browse padding once
            // each item adds its own, for example 24 - 8 = 16 px; the bottom padding is left as it
            // was.
            val padding = paddingPixels - itemPadding
            collectionItemsRecyclerView?.let {
                it.setPadding(padding, padding, padding, it.paddingBottom)
            }
        }
        else {
            collectionItemsRecyclerView?.layoutManager = LinearLayoutManager(context)
        }
    }

    /**
     * A retry reloads the list from the current adapter.
     */
    override fun onNetworkRetry() {
        super.onNetworkRetry()
        (collectionItemsRecyclerView?.adapter as? CollectionAdapter)?.reset()
    }

    /**
     * The filter item opens the adapter's sort dialog; every other item goes to the base class.
     */
    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_filter -> {
                (collectionItemsRecyclerView?.adapter as? CollectionAdapter)?.showSortDialog(context)
                return true
            }
            else -> return super.onToolbarOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        // Resets the list if the app was in the background since the last refresh.
        refreshIfNeeded()
        AnalyticsClient.onView(AnalyticsClient.View.COLLECTION)
    }

    override fun onEnteredBackground() {
        super.onEnteredBackground()
        // The next foreground or resume will reload the list.
        shouldRefresh = true
    }

    override fun onEnteredForeground() {
        super.onEnteredForeground()
        // Categories are refreshed only from onResume, not when the app returns to the foreground.
        if (!isCategoryFragment) {
            refreshIfNeeded()
        }
        AnalyticsClient.onView(AnalyticsClient.View.COLLECTION)
    }

    override fun onDestroyView() {
        // Taking the adapter off the list stops its loads, which would call back into this view.
        collectionItemsRecyclerView?.adapter = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only when the fragment itself is destroyed, so load subscriptions continue
        // across a destroyed and recreated view; clear keeps the container usable for new
        // subscriptions.
        disposables.clear()
    }

    /**
     * Consumes back only to pop the metadata search and everything above it; returns false
     * otherwise so the caller handles back normally.
     */
    override fun onBackPressed(): Boolean {
        // Check if the metadata fragment is being shown
        val metadataSearchFragment = childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)
        if (metadataSearchFragment != null) {
            childFragmentManager.popBackStack(MetadataSearchFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            return true
        }
        return false
    }

    /**
     * Without arguments the screen fails and closes. The collection id defaults to 0 when absent.
     * The view model gets its own local read, separate from the two streams below.
     */
    private fun loadCollectionFromArguments() {
        arguments?.let { arguments ->

            val id = arguments.getLong(COLLECTION_ID_EXTRA)
            val collectionApi = VimeoOTTApiClient.product(product).collection(id)
            itemDetails.loadItem(collectionApi.get())
            val localSource = collectionApi.get().toObservable()
            val remoteSource = collectionApi.get(true).toObservable()

            // Load the local collection, perform viewEvent and setup views
            val publisher = localSource.publish()
            publisher
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(
                            onError = { onFailedToLoadCollection() },
                            onNext = { collection ->
                                    this.collection = collection
                                    AnalyticsClient.sendViewEvent(AnalyticsClient.View.COLLECTION, collection)
                                    setupViews()
                            }
                    ).addTo(disposables)

            // Fetch from remote and update collection metadata.
            val metadataObservable = publisher
                    .flatMap {
                        // Each local emission starts the remote read, so the remote result always
                        // arrives after the views were set up from the local copy.
                        remoteSource
                    }
                    // Switch to the main thread for the UI updates.
                    .observeOn(AndroidSchedulers.mainThread())
            metadataObservable
                    .subscribeBy(
                            onError = {},
                            onNext = { collection ->
                                this.collection = collection
                                setupSubtitle(collection, animateSubtitleAppearance = true)
                            }
                    ).addTo(disposables)

            // Now that we have subscribed to both streams we can call connect() to start
            // observing the local source and then the remote source.
            publisher.connect().addTo(disposables)

        } ?: run {
            onFailedToLoadCollection()
        }
    }

    /**
     * Switches to another collection only when the new id is positive, a collection is loaded and
     * the id differs; putAll merges into the current arguments, so keys the bundle lacks, such as
     * a video id, remain.
     */
    fun loadCollection(bundle: Bundle) {
        val collectionId = bundle.getLong(COLLECTION_ID_EXTRA)
        val collection = this.collection
        if (collectionId > 0 && collection != null && collection.id != collectionId) {

            this.arguments?.putAll(bundle)

            // The thumbnail is excluded from the return transition, as it shows a different
            // collection from the one the user came from.
            sharedElementReturnTransition = Fade().excludeTarget(R.id.collection_thumb, true)

            // Load the new collection
            loadCollectionFromArguments()
        }
    }

    /**
     * Consumes the background flag once: the adapter reloads and refreshes its resume layout, then
     * the flag is cleared; the analytics view is reported either way.
     */
    private fun refreshIfNeeded() {
        if (shouldRefresh) {
            (collectionItemsRecyclerView?.adapter as? CollectionAdapter)?.let { collectionAdapter ->
                collectionAdapter.reset()
                collectionAdapter.refreshCollectionInfoResumeLayout()
            }
            shouldRefresh = false
        }
        AnalyticsClient.onView(AnalyticsClient.View.COLLECTION)
    }

    companion object {
        /**
         * Argument keys shared by both factories and read throughout the fragment; the two flag
         * keys are written into the arguments on item taps.
         */
        const val COLLECTION_ID_EXTRA = "collection.id"
        const val VIDEO_ID_EXTRA = "video.id"
        const val COLLECTION_SEASON_EXTRA = "collection.season"
        const val IS_CATEGORY_FRAGMENT = "CollectionFragment.IsCategoryFragment"
        const val START_WATCHING_ON_AUTHENTICATION = "CollectionFragment.StartWatching"
        const val ADD_TO_MY_LIST_ON_AUTHENTICATION = "CollectionFragment.AddToMyList"

        fun newInstance(collection: Collection) = CollectionFragment().apply {
            arguments = Bundle().apply {
                putLong(COLLECTION_ID_EXTRA, collection.id)

                // This factory treats "category" as a category type as well as "" and "dynamic",
                // and always stores the flag, so isCategoryFragment reads it from the arguments.
                val isCategory = when (collection.type) {
                    "", "category", "dynamic" -> true
                    else -> false
                }
                putBoolean(IS_CATEGORY_FRAGMENT, isCategory)
            }
        }

        /**
         * Only non-null values are stored; without isCategoryFragment the flag is absent and reads
         * as false, and without a season the adapter receives -1.
         */
        fun newInstance(collectionId: Long, videoId: Long? = null, isCategoryFragment: Boolean? = null, seasonId: Long? = null) = CollectionFragment().apply {
            arguments = Bundle().apply {
                videoId?.let {
                    putLong(VIDEO_ID_EXTRA, it)
                }

                putLong(COLLECTION_ID_EXTRA, collectionId)

                isCategoryFragment?.let {
                    putBoolean(IS_CATEGORY_FRAGMENT, it)
                }

                seasonId?.let {
                    putLong(COLLECTION_SEASON_EXTRA, it)
                }
            }
        }
    }
}

