/*
 * Binds one featured browse card to an item and can play a trailer preview over its artwork.
 * `bind` picks the image view and thumbnail, then decides whether a trailer is set up or the
 * player is released. Next it fills the text and buttons for the item's type, and last the my-list
 * button. The holder keeps its state in four fields: the player, the pending start job, the
 * thumbnail-loaded flag and the my-list subscriptions. `setupPlayer` creates the player only
 * inside its composition while the screen is resumed. `requestPlayTrailer` therefore acts only
 * after that composition has run, and `releasePlayer` and `clear` drop the player again.
 */
package tv.vhx.browse

import android.content.res.Configuration
import android.view.View
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.LiveStatus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.getFormattedSubtitle
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.item.featuredPreview16by14VideoId
import tv.vhx.api.models.item.featuredPreview2by3VideoId
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getFullTakeoverThumbnail
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.live.LiveInfo
import tv.vhx.api.models.live.getLiveInfo
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.isAgeRestricted
import tv.vhx.collection.viewholders.ClearableItemViewHolder
import tv.vhx.controllers.UserController
import tv.vhx.databinding.BrowseFeaturedItemBinding
import tv.vhx.extension.onClick
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.live.ThumbLiveBadgeState
import tv.vhx.ui.live.toLiveBadgeViewState
import tv.vhx.util.Device
import tv.vhx.util.imaging.loadImage

/**
 * Every constructor callback receives `bindingAdapterPosition`. The Boolean passed to
 * `onActionListener` is true only from the watch-now button.
 */
class FeaturedCategoryRowItemViewHolder(
    val binding: BrowseFeaturedItemBinding,
    private val layoutModifiers: Int,
    onActionListener: (Int, Boolean) -> Unit,
    onScheduleEvent: (Int) -> Unit,
    onWatchTrailer: (Int) -> Unit,
) : ClearableItemViewHolder(binding.root) {

    /**
     * Holds the my-list lookup and toggle subscriptions. Clearing it in `clear` stops a pending
     * lookup from changing the button after the holder is reused.
     */
    private val disposables: CompositeDisposable = CompositeDisposable()
    /**
     * Main-dispatcher scope, used in the code here only to run the delayed trailer start.
     */
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main)
    /**
     * At most one pending trailer start. It is cancelled at the start of `bind`, in both trailer
     * requests, in `releasePlayer` and in `clear`.
     */
    private var playTrailerJob: Job? = null
    /**
     * Created lazily inside the `setupPlayer` composition. It is set back to null whenever it is
     * released, so a later composition builds a fresh one.
     */
    private var player: Player? = null
    /**
     * Kept as Compose state so that reading `thumbLoaded()` inside the player composition
     * recomposes it once Glide finishes the image.
     */
    private val _thumbLoadedState: MutableState<Boolean> = mutableStateOf(false)
    private var thumbLoaded: Boolean
        get() = _thumbLoadedState.value
        set(value) { _thumbLoadedState.value = value }

    init {
        // Lets other views still receive window insets instead of this Compose view consuming
        // them.
        binding.composeView.consumeWindowInsets = false
        if (AbstractCategoryRowAdapter.has(layoutModifiers, 131072)) {
            binding.card.radius = itemView.context.resources.getDimensionPixelSize(R.dimen.browse_card_corner_radius).toFloat()
        }

        applyFeaturedLayout()

        // The card, the takeover image and the details button all open the item with false. Only
        // watch-now asks for immediate playback with true.
        itemView.onClick {
            onActionListener.invoke(bindingAdapterPosition, false)
        }

        binding.fullTakeover.onClick {
            onActionListener.invoke(bindingAdapterPosition, false)
        }

        binding.detailsButton.onClick {
            onActionListener.invoke(bindingAdapterPosition, false)
        }

        binding.watchNowButton.onClick {
            onActionListener.invoke(bindingAdapterPosition, true)
        }
        binding.scheduleEventButton.onClick {
            onScheduleEvent.invoke(bindingAdapterPosition)
        }
        binding.watchTrailerButton.onClick {
            onWatchTrailer.invoke(bindingAdapterPosition)
        }
    }

    /**
     * Used to hide the description on tablets in portrait.
     */
    private val isTabletOnPortrait: Boolean
        get() = Device.isTablet() && Device.orientation == Configuration.ORIENTATION_PORTRAIT

    /**
     * Runs at construction and again on every `bind`. The ratio step is skipped when this binding
     * has no root constraint layout.
     */
    private fun applyFeaturedLayout() {
        val root = binding.rootConstraintLayout
        if (AbstractCategoryRowAdapter.has(layoutModifiers, 1) && root != null) {
            // Under modifier flag 1, both the takeover image and the thumbnail container get the
            // same ratio treatment.
            FeaturedCategoryRowAdapter.applyFeaturedRatioModifier(root, binding.fullTakeover, 1)
            FeaturedCategoryRowAdapter.applyFeaturedRatioModifier(root, binding.thumbContainer, 1)
        }

        if (AbstractCategoryRowAdapter.has(layoutModifiers, 131072)) {
            val padding = itemView.resources.getDimensionPixelSize(R.dimen.browse_featured_category_horizontal_padding)
            // Card width is the screen width minus padding on both sides. For example, 1080 px
            // with 24 px padding gives 1032 px.
            binding.root.layoutParams.width = itemView.resources.displayMetrics.widthPixels - (padding * 2)
            // Reassigning the params makes the view request a new layout with the changed width.
            binding.root.layoutParams = binding.root.layoutParams
        }
    }

    /**
     * The subtitle is hidden only on tablets when it is blank, so on phones it keeps its space.
     * The my-list button is hidden for products, and `setupMyListButton` also skips products.
     */
    private fun bindProduct(item: OTTProduct) {
        binding.browseCellSubtitle.apply {
            text = item.getFormattedCount()
            visibility = if (text.isBlank() && Device.isTablet()) View.GONE else View.VISIBLE
        }
        binding.browseCellDescription?.apply {
            text = item.descriptionPlainText
            visibility = if (text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }
        binding.myListButton.visibility = View.GONE
        binding.watchNowButton.visibility = View.VISIBLE
        // Shown only when a trailer id exists and is positive.
        binding.watchTrailerButton.visibility = if (item.trailerVideoId?.let { it > 0 } == true) View.VISIBLE else View.GONE
    }

    /**
     * Resets the live badge, schedule and details buttons, because a recycled holder may still
     * show them from a live item.
     */
    private fun bindCollection(item: Collection) {
        binding.browseCellSubtitle.apply {
            text = item.getFormattedSubtitle()
            visibility = if (text.isBlank() && Device.isTablet()) View.GONE else View.VISIBLE
        }
        binding.browseCellDescription?.apply {
            text = item.descriptionPlainText
            visibility = if (text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }
        binding.watchTrailerButton.visibility = if (item.trailerId <= 0) View.GONE else View.VISIBLE
        binding.watchNowButton.visibility = View.VISIBLE
        binding.watchNowButton.setText(R.string.browse_featured_watch_now_button)
        binding.liveBadgeView.visibility = View.GONE
        binding.scheduleEventButton.visibility = View.GONE
        binding.detailsButton.visibility = View.GONE
    }

    /**
     * Sets the badge and chooses which of watch, details or schedule is visible for the live
     * status.
     */
    private fun setupLiveInfo(liveInfo: LiveInfo) {
        binding.liveBadgeView.visibility = View.VISIBLE
        binding.liveBadgeView.setState(liveInfo.toLiveBadgeViewState(true))
        when (liveInfo.status) {
            LiveStatus.STARTED -> {
                binding.watchNowButton.visibility = View.VISIBLE
                binding.watchNowButton.setText(R.string.browse_featured_watch_live_button)
                binding.scheduleEventButton.visibility = View.GONE
                binding.detailsButton.visibility = View.GONE
            }
            // A disconnected stream offers only the details button.
            LiveStatus.DISCONNECTED -> {
                binding.detailsButton.visibility = View.VISIBLE
                binding.watchNowButton.visibility = View.GONE
                binding.scheduleEventButton.visibility = View.GONE
            }
            // Replaces the badge with an offline state. The message is empty if there is no
            // context.
            LiveStatus.ENDED -> {
                val message = itemView.context?.getString(R.string.video_player_live_event_ended_text) ?: ""
                binding.liveBadgeView.setState(ThumbLiveBadgeState.Offline(message))
                binding.watchNowButton.visibility = View.VISIBLE
                binding.watchNowButton.setText(R.string.browse_featured_watch_now_button)
                binding.detailsButton.visibility = View.GONE
                binding.scheduleEventButton.visibility = View.GONE
            }
            else -> {
                // For other statuses, a schedule date shows the schedule button and no date shows
                // details instead.
                binding.detailsButton.visibility = if (liveInfo.scheduleDate == null) View.VISIBLE else View.GONE
                binding.scheduleEventButton.visibility = if (liveInfo.scheduleDate == null) View.GONE else View.VISIBLE
                binding.watchNowButton.visibility = View.GONE
            }
        }
    }

    /**
     * For videos the subtitle is always hidden and the trailer button is never shown. Without live
     * info the card behaves as a plain video with watch-now.
     */
    private fun bindVideo(item: Video) {
        binding.browseCellSubtitle.visibility = View.GONE
        binding.browseCellDescription?.apply {
            text = item.shortDescription
            visibility = if (text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        item.getLiveInfo()?.let {
            setupLiveInfo(it)
        } ?: run {
            binding.watchNowButton.visibility = View.VISIBLE
            binding.watchNowButton.setText(R.string.browse_featured_watch_now_button)
            binding.scheduleEventButton.visibility = View.GONE
            binding.detailsButton.visibility = View.GONE
            binding.liveBadgeView.visibility = View.GONE
        }
        binding.watchTrailerButton.visibility = View.GONE
    }

    private fun bindLiveEvent(item: LiveEvent) {
        binding.browseCellSubtitle.apply {
            // On phones the short description wins. Otherwise an ended event shows the live
            // description. For example, an ended event on a tablet shows the live description even
            // when a short description exists.
            val subtitle = when {
                Device.isPhone() && !item.shortDescription.isNullOrBlank() -> item.shortDescription
                item.getLiveInfo()?.status == LiveStatus.ENDED -> item.getLiveInfo()?.description
                else -> null
            }
            text = subtitle
            visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
        }
        binding.browseCellDescription?.apply {
            text = item.shortDescription
            visibility = if (text.isNullOrBlank() || isTabletOnPortrait) View.GONE else View.VISIBLE
        }

        item.getLiveInfo()?.let {
            setupLiveInfo(it)
        }
        binding.watchTrailerButton.visibility = View.GONE
    }

    fun bind(itemContext: ItemContext<Item>?) {
        // Cancels any delayed start from the previous item before this item is bound into the same
        // player.
        playTrailerJob?.cancel()
        val item = itemContext?.item
        // A null context or a null item resets the card instead of binding.
        if (itemContext == null || item == null) {
            clear()
            return
        }

        applyFeaturedLayout()
        binding.browseCellTitle.text = item.title

        // Picks the image view to load into and the thumbnail for it
        val thumbnail = (if (Device.isPhone() && AbstractCategoryRowAdapter.has(itemViewType, 1)) {
            binding.fullTakeover.contentDescription = item.title
            binding.fullTakeover to item.getFeaturedVerticalThumbnailOrBlank()
        } else if (item.getFullTakeoverThumbnail() != null) {
            binding.fullTakeover.contentDescription = item.title
            binding.fullTakeover to item.getFullTakeoverThumbnail()
        } else {
            binding.browseCellThumbnail.contentDescription = item.title
            binding.browseCellThumbnail to item.getListThumbnailOrBlank()
        }).let { (view, url) ->
            Glide
                .with(view.context.applicationContext)
                .load(url)
                .placeholder(R.drawable.black_placeholder)
                .transition(DrawableTransitionOptions.withCrossFade())
                .addListener(
                    OnFinishedRequestListener {
                        // Becomes true when a finished request reports this same URL. The OR keeps
                        // it true until `clear` resets it.
                        thumbLoaded = thumbLoaded || it == url
                    },
                )
                .into(view)

            binding.fullTakeover.visibility = if (view == binding.fullTakeover) View.VISIBLE else View.GONE
            // The text and buttons show only when the takeover image is hidden, so takeover cards
            // carry no info container.
            binding.browseCellInfoContainer.visibility = if (binding.fullTakeover.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            view
        }

        // A trailer is used only on the takeover image on non-tablets. View type flag 1 selects
        // the 2:3 preview and otherwise the 16:14 one.
        val featuredTrailerId = if (thumbnail == binding.fullTakeover && !Device.isTablet()) {
            if (AbstractCategoryRowAdapter.has(itemViewType, 1)) {
                item.featuredPreview2by3VideoId
            } else {
                item.featuredPreview16by14VideoId
            }
        } else {
            null
        }

        val video = item as? Video
        // Previews play only for non-age-restricted videos. In every other case any earlier player
        // and its composition are dropped.
        if (featuredTrailerId != null && video != null && !video.isAgeRestricted) {
            setupPlayer(featuredTrailerId) { thumbLoaded }
        } else {
            releasePlayer()
        }

        // Type-specific text and buttons are bound only while the info container is shown.
        if (binding.browseCellInfoContainer.visibility == View.VISIBLE) {
            when(itemContext.item) {
                is Video -> bindVideo(itemContext.item as Video)
                is Collection -> bindCollection(itemContext.item as Collection)
                is OTTProduct -> bindProduct(itemContext.item as OTTProduct)
                is LiveEvent -> bindLiveEvent(itemContext.item as LiveEvent)
            }
            setupMyListButton(itemContext)
            // On non-tablets the trailer and my-list buttons are never both visible, and my-list
            // takes priority.
            if (binding.watchTrailerButton.visibility == View.VISIBLE && !Device.isTablet()) {
                binding.watchTrailerButton.visibility = if (binding.myListButton.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
    }

    private fun setupMyListButton(itemContext: ItemContext<*>) {
        val button = binding.myListButton
        // Runs only for non-product items and only when the manager is a `MyListManager`. The
        // button is shown only for logged-in users.
        if (itemContext.item !is OTTProduct && UserController.myListManager is MyListManager) {
            (UserController.myListManager as MyListManager).apply {
                button.visibility = if (VHXApplication.preferences.isLoggedIn) View.VISIBLE else View.GONE
                if (button.isVisible) {
                    // Looks up membership on the IO thread and applies it on the main thread.
                    // `doOnEvent` installs the click handler after either success or error, so the
                    // toggle only works once the lookup has finished. After an error the selection
                    // stays as it was.
                    this.isOnMyList(itemContext.item)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSuccess { isOnMyList ->
                            button.isSelected = isOnMyList
                        }.doOnEvent { _, _ ->
                            button.setOnClickListener {
                                (if (button.isSelected) {
                                    // The current selection decides the action: selected removes
                                    // from the list, unselected adds to it.
                                    this.removeFromWatchlist(itemContext, Screen.BROWSE)
                                } else {
                                    this.addToWatchlist(itemContext, Screen.BROWSE)
                                }).observeOn(AndroidSchedulers.mainThread())
                                    .subscribeBy(
                                        onError = {
                                            if (button.isSelected) {
                                                // On failure the selection is left unchanged, so it
                                                // still tells which action failed.
                                                VHXApplication.showToast(R.string.general_actions_my_list_remove_error)
                                            } else {
                                                VHXApplication.showToast(R.string.general_actions_my_list_add_error)
                                            }
                                        },
                                        onComplete = {
                                            button.isSelected = !button.isSelected
                                            if (button.isSelected) {
                                                VHXApplication.showToast(R.string.general_my_list_added_message_text)
                                            } else {
                                                VHXApplication.showToast(R.string.general_my_list_removed_message_text)
                                            }
                                        },
                                    ).addTo(disposables)
                            }
                        }
                        .subscribeBy(
                            onError = {},
                            onSuccess = {},
                        ).addTo(disposables)
                }
            }
        }
    }

    /**
     * Replaces the Compose content with the player. `thumbLoaded` is read during composition, so
     * the player view appears only once the artwork has loaded.
     */
    private fun setupPlayer(featuredTrailerId: Long, thumbLoaded: () -> Boolean) {
        binding.composeView.setContent {
            val lifecycle = LocalLifecycleOwner.current.lifecycle
            val lifecycleState by lifecycle.currentStateFlow.collectAsState()
            // The player only lives while the screen is resumed
            if (!lifecycleState.isAtLeast(Lifecycle.State.RESUMED)) {
                // When the screen drops below resumed, the player is released and nothing is
                // composed. On the next resume, recomposition builds a new player.
                player?.let { exoPlayer ->
                    exoPlayer.release()
                    player = null
                }
                return@setContent
            }
            // Reuses the existing player across recompositions and creates one only when none
            // exists.
            val exoPlayer = player ?: FeaturedPlayerFactory(itemView.context).also { exoPlayer ->
                player = exoPlayer
            }
            val playerState = rememberPlayerState(exoPlayer)
            // Keyed on trailer id and player, so the media is loaded and prepared only when either
            // changes, not on every recomposition. Playback itself is started by
            // `requestPlayTrailer`.
            LaunchedEffect(featuredTrailerId, exoPlayer) {
                exoPlayer.setMediaItem(featuredTrailerId.toMediaItem())
                exoPlayer.prepare()
            }
            val isPlaying = playerState.isPlaying
            // Follows `playerState.isPlaying` and drives the fade of the player view.
            val shouldRender by remember(isPlaying) {
                derivedStateOf {
                    playerState.isPlaying
                }
            }
            LaunchedEffect(shouldRender) {
                // For logged-out users, a one-shot listener hides the live badge when playback
                // stops and then removes itself.
                if (shouldRender && !VHXApplication.preferences.isLoggedIn) {
                    exoPlayer.addListener(
                        object : Player.Listener {
                            override fun onIsPlayingChanged(isPlaying: Boolean) {
                                if (!isPlaying) {
                                    exoPlayer.removeListener(this)
                                    binding.liveBadgeView.visibility = View.GONE
                                }
                            }
                        },
                    )
                }
            }
            if (thumbLoaded()) {
                LaunchedEffect(lifecycleState) {
                    // Re-evaluated whenever the lifecycle state changes. `playWhenReady` stays
                    // true only if the screen is resumed and the player is already playing.
                    exoPlayer.playWhenReady = lifecycleState.isAtLeast(Lifecycle.State.RESUMED) && exoPlayer.isPlaying
                }
                AnimatedVisibility(
                    visible = shouldRender,
                    enter = fadeIn(
                        tween(durationMillis = PLAYER_FADE_ANIMATION_DURATION),
                    ),
                    exit = fadeOut(
                        tween(durationMillis = PLAYER_FADE_ANIMATION_DURATION),
                    ),
                ) {
                    // The factory builds the view once, and the update block runs again on
                    // recomposition. That block hides the controls and crops the video to fill the
                    // card.
                    AndroidView(
                        factory = {
                            FeaturedPlayerView(itemView.context).apply {
                                id = R.id.player_view
                            }
                        },
                    ) {
                        it.hideController()
                        it.background = null
                        it.useController = false
                        it.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        if (!playerState.isPlaying) {
                            it.player = exoPlayer
                        }
                        // A player that is not playing is rewound to its default position, so a
                        // paused preview starts over.
                        if (!exoPlayer.isPlaying) {
                            exoPlayer.seekToDefaultPosition()
                        }
                        if (playerState.isPlaying) {
                            it.player = null
                        }
                    }
                }
            }
        }
    }

    /**
     * False when the view has no lifecycle owner.
     */
    private val isResumed: Boolean
        get() = itemView.findViewTreeLifecycleOwner()?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED) == true

    /**
     * Does nothing without a player, while it is already playing, or when the screen is not
     * resumed.
     */
    fun requestPlayTrailer() {
        playTrailerJob?.cancel()
        player?.let { exoPlayer ->
            if (exoPlayer.isPlaying.not() && isResumed) {
                // An idle player, for example after `requestPauseTrailer` stopped it, is prepared
                // again without starting.
                if (exoPlayer.playbackState == Player.STATE_IDLE) {
                    exoPlayer.playWhenReady = false
                    exoPlayer.prepare()
                }
                // Waits for browsing access and for the item to be on screen before playing
                playTrailerJob = coroutineScope.launch {
                    // Polls every 500 ms until browsing is enabled or the user is logged in, then
                    // every 200 ms until the card is shown. After a further 2 s it rewinds and
                    // starts, so a visible card with access starts after about 2 s.
                    while (!VHXApplication.preferences.isBrowsingEnabled && !VHXApplication.preferences.isLoggedIn) {
                        delay(500.milliseconds)
                    }
                    while (itemView.isShown.not()) {
                        delay(200.milliseconds)
                    }
                    delay(2.seconds)
                    // Seeks to position 0 of the first media item.
                    exoPlayer.seekTo(0, 0)
                    // Playback is requested only if the job was not cancelled meanwhile.
                    exoPlayer.playWhenReady = isActive
                }
            }
        }
    }

    fun requestPauseTrailer() {
        playTrailerJob?.cancel()
        // Stopping keeps the player object, and `requestPlayTrailer` prepares it again from idle.
        player?.stop()
    }

    private fun releasePlayer() {
        playTrailerJob?.cancel()
        player?.let {
            it.release()
            player = null
        }
        // Emptying the content removes the composition that would otherwise recreate the player.
        binding.composeView.setContent { }
    }

    override fun clear() {
        binding.run {
            browseCellThumbnail.loadImage("")
            browseCellTitle.text = ""
            browseCellSubtitle.visibility = View.INVISIBLE
            liveBadgeView.visibility = View.GONE
            // Drops pending my-list subscriptions so they cannot update this reused button.
            disposables.clear()
            // Reset so the next item's player view waits for its own artwork.
            thumbLoaded = false

            detailsButton.visibility = View.GONE
            watchNowButton.visibility = View.GONE
            watchTrailerButton.visibility = View.GONE
            myListButton.visibility = View.GONE
            myListButton.isSelected = false
            scheduleEventButton.visibility = View.GONE
        }
        // Empties the player composition before releasing the player, so nothing recreates it.
        binding.composeView.setContent { }
        playTrailerJob?.cancel()
        player?.release()
        player = null
    }

    companion object {
        /**
         * Fade-in and fade-out duration of the player view, in milliseconds.
         */
        private const val PLAYER_FADE_ANIMATION_DURATION = 400
    }
}
