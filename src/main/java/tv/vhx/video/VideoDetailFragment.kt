/*
 * Shows one video's detail screen with an inline player, metadata, comments and an up-next pager,
 * and switches between expanded, collapsed, dismissed and fullscreen layouts through
 * VideoDetailConstraints. Loading runs from loadVideoInfo to loadVideo, which combines the video,
 * its subtitles and its play state into currentTrackInfo; setupViewsWithVideo then fills the
 * views, builds the player controls and loads the up-next pager. Playback is gated by
 * dispatchAuthorizedAction and onAccessGranted, which set playWhenReady so that startPlayer asks
 * the player service for a player and arms a start timeout. The flags started, isLoadingVideo,
 * ended and wasPlaying are shared by the player listener, the lifecycle callbacks and the layout
 * transitions. loadNewVideo resets them before each switch; goToVideo drives those switches and
 * records the videos visited in videoHistoryBackStack.
 */
package tv.vhx.video

import android.content.pm.ActivityInfo
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import androidx.transition.Slide
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.controls.VimeoPlayerControlProfile
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import com.valrebex.player.core.FullscreenBehavior
import com.valrebex.player.core.Subtitle
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.core.VimeoVideoPlayerAdListener
import com.valrebex.player.core.VimeoVideoPlayerListener
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function3
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Stack
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import tv.vhx.BaseFragment
import tv.vhx.ModalBaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.item.descriptionPlainText
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.contentType
import tv.vhx.api.models.video.isLiveAndPending
import tv.vhx.api.models.video.parentName
import tv.vhx.api.models.video.updateLicense
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentDetailFragment
import tv.vhx.extension.debugLog
import tv.vhx.extension.hideThumb
import tv.vhx.extension.isGeoBlockingException
import tv.vhx.extension.isInPictureInPictureMode
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick
import tv.vhx.extension.appCompatSplitTrack
import tv.vhx.permission.PermissionManager
import tv.vhx.tvod.PurchaseManager
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.util.Branded
import tv.vhx.util.DateUtils
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper
import tv.vhx.util.ConnectivityHelper
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXFullscreenBehavior
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * onCreate and refreshLayout set the inherited useModalLayout to true only on tablets outside
 * fullscreen and fixed-fullscreen mode.
 */
class VideoDetailFragment : ModalBaseFragment() {
    /**
     * Every view is bound by id through lazyBind and read with safe calls, so code that runs while
     * a view is unavailable does nothing instead of failing.
     */
    private val container by lazyBind<ConstraintLayout>(R.id.container)
    private val video_top_bar by lazyBind<VHXVideoActionBar>(R.id.video_top_bar)
    private val comment_box by lazyBind<CommentBox>(R.id.comment_box)
    private val video_error_view by lazyBind<VideoErrorView>(R.id.video_error_view)
    private val video_detail_loading by lazyBind<FrameLayout>(R.id.video_detail_loading)
    private val video_wrapper by lazyBind<FrameLayout>(R.id.video_wrapper)
    internal val metadata_cast_and_crew by lazyBind<RecyclerView>(R.id.metadata_cast_and_crew)
    private val collapsed_close_button by lazyBind<ImageView>(R.id.collapsed_close_button)
    private val video_player_container by lazyBind<ConstraintLayout>(R.id.video_player_container)
    private val video_thumbnail_collapsed by lazyBind<ImageView>(R.id.video_thumbnail_collapsed)
    private val collapsed_info_container by lazyBind<ConstraintLayout>(R.id.collapsed_info_container)
    private val outer_seek_bar by lazyBind<AppCompatSeekBar>(R.id.outer_seek_bar)
    private val tab_layout by lazyBind<TabLayout>(R.id.tab_layout)
    private val view_pager by lazyBind<ViewPager>(R.id.view_pager)
    private val metadata_parent_title by lazyBind<TextView>(R.id.metadata_parent_title)
    private val video_info_title by lazyBind<TextView>(R.id.video_info_title)
    private val collapsed_title by lazyBind<TextView>(R.id.collapsed_title)
    private val video_info_subtitle by lazyBind<TextView>(R.id.video_info_subtitle)
    private val collapsed_subtitle by lazyBind<TextView>(R.id.collapsed_subtitle)
    internal val tags_metadata_title by lazyBind<AppCompatTextView>(R.id.tags_metadata_title)
    internal val tags_metadata by lazyBind<AppCompatTextView>(R.id.tags_metadata)
    private val video_expandable_description by lazyBind<ExpandableTextView>(R.id.video_expandable_description)
    private val view_less_textview by lazyBind<TextView>(R.id.view_less_textview)
    private val metadata_container by lazyBind<LinearLayout>(R.id.metadata_container)
    private val video_thumbnail by lazyBind<ImageView>(R.id.video_thumbnail)
    private val info_scrollview by lazyBind<NestedScrollView>(R.id.info_scrollview)
    private val info_and_tabs_bar_layout by lazyBind<AppBarLayout>(R.id.info_and_tabs_bar_layout)
    private val buffering_progress_bar by lazyBind<ProgressBar>(R.id.buffering_progress_bar)
    private val play_button by lazyBind<ImageView>(R.id.play_button)

    /**
     * Rebuilt by every combined emission in loadVideo and passed to preparePlayer. loadNewVideo
     * compares its trackID with the requested id to skip reloading the video already shown.
     */
    var currentTrackInfo: TrackInfo = TrackInfo()
    /**
     * Set in onResume from AUTOPLAY_EXTRA, falling back to the autoplay preference, and reused
     * when stepping back or choosing an up-next item; loadNewVideo clears it.
     */
    private var autoPlay = false
    var video: Video? = null
    private val disposables: CompositeDisposable = CompositeDisposable()
    private var playbackRequestDisposable: Disposable? = null
    /**
     * Set by the dimmed background and by the minimize button so that onBackPressed takes its
     * closing branch instead of stepping back through videoHistoryBackStack.
     */
    private var closeNoHistory = false
    /**
     * Start position used for trailers in fixed fullscreen mode, and for any video whose play
     * state request fails.
     */
    private var initialTime: Long = 0L
    /**
     * True from onPlaybackCompleted until a click restarts playback or the next video loads; while
     * true, onResume does not resume, and stopPlaybackIfNeeded does not pause a visible player.
     */
    private var ended: Boolean = false
    /**
     * Records that this fragment paused a playing player (stop, collapse or dismiss), so that
     * onResume or the end of expand can resume it and then clear the flag.
     */
    private var wasPlaying: Boolean = false
    /**
     * Captured when the subscription gate opens, so that onEnteredForeground resumes the player
     * only if an ad was showing at that moment.
     */
    private var wasPlayingAd: Boolean = false
    /**
     * With started, makes startPlayer act at most once per video: isLoadingVideo covers the time
     * between the request and onPlaybackStarted, and started stays true after that until
     * loadNewVideo.
     */
    private var isLoadingVideo = false
    private var started = false
    /**
     * Black overlay added in onCreateAnimation for fullscreen entries. Its presence also blocks a
     * second fade-in, and handleForbiddenAction hides it.
     */
    private var cinematicFadeView: View? = null
    /**
     * True when onCreate postponed the enter transition; startPostponedTransitionIfNeeded then
     * resumes it once the up-next list has loaded.
     */
    private var postponedEnterAnimation: Boolean = false
    private var player: VHXVideoPlayer? = null
    var videoPagerAdapter: VideoPagerAdapter? = null
    private var hideTopControls = false
    /**
     * Assigned in onViewCreated from the root container. refreshLayout, expand, collapse,
     * dismissPlayerContainer and the isCollapsed and isDismissed getters all read it, so they must
     * not run before that.
     */
    private lateinit var constraints: VideoDetailConstraints
    /**
     * Remembers which gated action was asked for last, so that onAccessGranted knows what to
     * perform once permission is confirmed, including after an asynchronous permission refresh.
     */
    private var lastAuthorizedAction: AuthorizedAction? = null
    /**
     * Accent color from COLOR_EXTRA, or null when absent. It tints the tab indicator and the
     * player's track color, and goToVideo passes it on to the next video.
     */
    private var customAccentColor: Int? = null

    /**
     * Setting true starts the player at once when a video is loaded. Otherwise the last emission
     * of loadVideo, or its error path, starts it later. startPlayer runs before the field is
     * stored, and setting false only stores it.
     */
    private var playWhenReady: Boolean = false
        set(value) {
            if (value && video != null) {
                startPlayer()
            }
            field = value
        }

    /**
     * Raised when the player service is told to destroy the player on the way out, and lowered
     * again in onResume.
     */
    private var cancelLoading: Boolean = false

    private var shouldGoToNextVideo = false

    private var fixedFullscreenMode = false

    private val productApiClient = VimeoOTTApiClient.brandedProductApiClient

    /**
     * Holds the single start timeout. Every caller removes all of its callbacks first, so at most
     * one timeout from this fragment is pending.
     */
    private val timeoutHandler: Handler by lazy { Handler() }

    /**
     * One behavior object is shared by every player that setupPlayer configures, so the fullscreen
     * state reported by isFullscreen outlives player rebuilds and video switches.
     */
    private val vhxFullscreenBehavior = VHXFullscreenBehavior(false)

    /**
     * Each read also asks homeActivity for a cast manager, and the callback stores it in the
     * backing field. The getter then returns that field, which stays null until some callback has
     * assigned it.
     */
    private var castManager: CastManager? = null
        get() {
            homeActivity?.requestCastManager { manager ->
                castManager = manager
            }

            return field
        }

    /**
     * Decor view flags captured in onViewCreated and written back in onDestroy, undoing the
     * fullscreen flags set by the fade-in and by fullscreen mode.
     */
    private var initialSystemUiVisibilityFlags: Int? = null

    /**
     * Pairs of the previous video id and its collection id, pushed by goToVideo and popped by
     * goToPreviousMedia. An empty stack means back closes the screen and the controls show no
     * previous button.
     */
    private val videoHistoryBackStack: Stack<Pair<Long, Long?>> = Stack()

    /**
     * Player events drive the play button, the video wrapper and the flags; setupPlayer registers
     * this listener and onDestroy removes it.
     */
    private val vhxVideoPlayerListener = object : VHXVideoPlayer.VHXVideoPlayerListener {
        override fun onPlaybackStarted() {
            started = true
            isLoadingVideo = false

            ended = false

            // Playback began, so the pending start timeout from startPlayer is cancelled and can
            // no longer show a TIMEOUT error.
            timeoutHandler.removeCallbacksAndMessages(null)
            showVideoWrapper()
        }

        override fun onPlaybackPause() {
            showPlayButton()
        }

        override fun onPlaybackPlay() {
            hidePlayButton(false)
        }

        override fun onPlaybackCompleted() {
            ended = true
            showPlayButton()

            // shouldGoToNextVideo gates automatic advancing; when it is set, completion moves to
            // the first up-next item exactly as the controls' next button does.
            if (shouldGoToNextVideo) {
                vimeoPlayerControlsListener.goToNextMedia()
            }
        }

        override fun onPlaybackReset() {
            resetPlayer()
        }

        override fun onError(throwable: Throwable?) {
            showErrorMessage(throwable)
        }
    }

    private val vimeoPlayerControlsListener = object : VimeoPlayerControls.VimeoPlayerControlsListener {
        override fun goToPreviousMedia() {
            // An empty stack makes the previous button a no-op instead of throwing from pop.
            if (videoHistoryBackStack.isEmpty()) {
                return
            }

            val (previousVideoId, previousCollectionId) = videoHistoryBackStack.pop()
            // Passes false so that stepping back does not push the current video again; each back
            // step consumes one entry.
            goToVideo(videoId = previousVideoId, upNextCollectionId = previousCollectionId, autoPlay = autoPlay, addToVideoHistoryBackStack = false)
        }

        override fun goToNextMedia() {
            // Only the first up-next item is used. Going forward always autoplays and pushes the
            // current video, so the previous button can return to it.
            videoPagerAdapter?.upNextItems?.firstOrNull()?.let { nextVideo ->
                goToVideo(videoId = nextVideo.id, upNextCollectionId = nextVideo.upNextCollection?.id, autoPlay = true, addToVideoHistoryBackStack = true)
            }
        }
    }

    /**
     * Read from the shared fullscreen behavior rather than from the arguments, so it follows
     * toggles made from the player controls.
     */
    private val isFullscreen: Boolean
        get() = vhxFullscreenBehavior.isFullscreen

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets use the modal layout by default; fixed fullscreen turns it off just below.
        useModalLayout = Device.type == Device.Type.TABLET

        val arguments = arguments ?: return

        // FULLSCREEN_EXTRA is overwritten with the AND of three checks. For example, an autoplay
        // preference of true and FULLSCREEN_EXTRA true while a cast session is connected give
        // false, and every later read of the extra sees false.
        with (arguments) {
            /** only go fullscreen on autoplay and when not connected to chromecast **/
            putBoolean(
                FULLSCREEN_EXTRA,
                (getBoolean(AUTOPLAY_EXTRA, VHXApplication.preferences.autoplay)
                    && getBoolean(FULLSCREEN_EXTRA, false)
                    && !isConnectedToChromecast)
            )
            // Trailers in fixed fullscreen never use the modal layout and are not postponed,
            // because nothing waits for the shared thumbnail.
            if (getBoolean(FIXED_FULLSCREEN_EXTRA, false)) {
                useModalLayout = false
            } else if (getBoolean(FULLSCREEN_EXTRA, false).not()) {
                // A non-fullscreen entry waits for data: startPostponedTransitionIfNeeded releases
                // the transition after the up-next pager is loaded.
                postponeEnterTransition()
                postponedEnterAnimation = true
            }
        }
    }

    override fun onAuthenticateStateChanged(isAuthenticated: Boolean) {
        // A login change may grant access, so the last requested gated action is replayed; the
        // comment box permissions are refreshed either way.
        if (PermissionManager.hasPermission()) {
            onAccessGranted()
        }

        comment_box?.updateCommentBoxPermissions()
    }

    override fun onResume() {
        super.onResume()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Any earlier teardown is forgotten; the fragment is live again.
        cancelLoading = false

        arguments?.let {
            // Reads autoplay with the preference as fallback and writes it back, so later reads of
            // AUTOPLAY_EXTRA that default to false still see the resolved value.
            autoPlay = it.getBoolean(AUTOPLAY_EXTRA, VHXApplication.preferences.autoplay)
            it.putBoolean(AUTOPLAY_EXTRA, autoPlay)
        }

        // A comment detail child takes precedence; otherwise a subscription fragment shown by the
        // activity counts as the overlay covering this screen.
        val fragment: BaseFragment? = findCommentDetailFragment() ?: homeActivity?.findSubscriptionFragment()

        (fragment as? CommentDetailFragment)?.let { commentDetailFragment ->
            if (commentDetailFragment.arguments?.getLong("CommentDetailFragment.CommentVideoId") != video?.id) {
                // A comment detail left open for another video is removed, judged by the video id
                // in its arguments.
                childFragmentManager.popBackStack("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
            }
        }

        // Resumes only what stopPlaybackIfNeeded paused: nothing resumes while casting, under an
        // overlay, after completion, or while collapsed or dismissed.
        if (!isConnectedToChromecast && fragment == null && wasPlaying && !ended && !isCollapsed && !isDismissed) {
            player?.play()
            wasPlaying = false
        }

        videoPagerAdapter?.refreshComments()

        if (isFullscreen) {
            // Fullscreen is re-applied after resuming, because other screens may have reset the
            // window state.
            player?.enterFullscreen()
        }

        AnalyticsClient.onView(AnalyticsClient.View.VIDEO)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflate(inflater, R.layout.fragment_video_detail, container)

        // Shared element transitions need API 21 or later. The thumbnail takes the name passed in
        // transition_name, so it matches the element of the screen that opened this one.
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set the shared elements
            val video_thumbnail = view.findViewById<View>(R.id.video_thumbnail)
            val transitionName = arguments?.getString("transition_name")

            if (video_thumbnail != null && !transitionName.isNullOrEmpty()) {
                ViewCompat.setTransitionName(video_thumbnail, transitionName)

                // Set the shared element enter transition
                val transition = TransitionInflater.from(requireContext())
                    .inflateTransition(R.transition.image_scale_transition)
                    ?.excludeTarget(R.id.video_player_container, true)
                    ?.excludeChildren(R.id.video_player_container, true)

                // The player container and its children are excluded from the image scale
                // transition, leaving only the thumbnail to morph.
                sharedElementEnterTransition = transition

                // The other views fade in over 250 ms, starting 50 ms after the shared element
                // starts.
                setEnterTransition(
                    Fade()
                        .setStartDelay(50)
                        .setDuration(250)
                )
            }
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Captured before anything here changes the system UI, so onDestroy can restore the
        // original flags.
        activity?.window?.decorView?.systemUiVisibility?.let { flags ->
            initialSystemUiVisibilityFlags = flags
        }

        container?.let { container ->
            constraints = VideoDetailConstraints(container, modalWidth)
        }

        // Phones stay in portrait unless the video opens fullscreen or in fixed fullscreen.
        // loadVideoInfo sets their flags only below, so they are read from the arguments here.
        if (Device.type != Device.Type.TABLET && arguments?.getBoolean(FULLSCREEN_EXTRA) != true &&
            arguments?.getBoolean(FIXED_FULLSCREEN_EXTRA) != true) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Views and listeners are set up before loadVideoInfo, because its async results fill
        // these views and may call setupPlayer.
        setupViews()

        arguments?.let { arguments ->
            loadVideoInfo(arguments)
        }

        // Applies the starting layout: fullscreen or fixed mode use the full-screen constraints,
        // anything else uses expanded.
        refreshLayout(isFullscreen)
    }

    override fun onPause() {
        super.onPause()

        // Passes true explicitly so that the paused branch applies even if isResumed has not yet
        // changed.
        stopPlaybackIfNeeded(true)

        if (isConnectedToChromecast) {
            // While casting, the player service's cast playlist is replaced by this screen's
            // up-next list, so it holds the same queue after this screen pauses.
            homeActivity?.requestVHXPlayerService { vhxPlayerService ->
                vhxPlayerService.castPlaylist.clear()
                videoPagerAdapter?.upNextItems?.let { data ->
                    vhxPlayerService.castPlaylist.addAll(data)
                }
            }
        }

        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()

        // The default argument, !isResumed, is true here, so a second pause check runs. Because
        // wasPlaying accumulates, what onPause recorded is kept.
        stopPlaybackIfNeeded()

        // Stops a pending start timeout from showing an error on a stopped screen.
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches this fragment's listener; the player is owned by the player service.
        player?.removeListener(vhxVideoPlayerListener)

        // Puts back the decor view flags captured in onViewCreated.
        activity?.let { activity ->
            initialSystemUiVisibilityFlags?.let { systemUiVisibilityFlags ->
                val systemUiVisibility = systemUiVisibilityFlags

                activity.window?.decorView?.systemUiVisibility = systemUiVisibility
            }
        }

        // Disposes all outstanding loads (video, subtitles, play state, license, up-next) so that
        // none of them calls back into a destroyed fragment.
        disposables.clear()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Fullscreen and fixed-fullscreen entries fade in from black once: the window switches to
        // fullscreen flags, and a black view is appended as the root's last child, so it is drawn
        // above the other views.
        arguments?.let { arguments ->
            val shouldFadeIn = enter
                && (arguments.getBoolean(FIXED_FULLSCREEN_EXTRA, false) || arguments.getBoolean(FULLSCREEN_EXTRA, false))
                && cinematicFadeView == null

            if (shouldFadeIn) {
                (view as? ViewGroup)?.let { root ->
                    activity?.let { activity ->
                        activity.window?.decorView?.systemUiVisibility = VHXFullscreenBehavior.getSystemUiFullscreenFlags(activity)
                    }

                    val cinematicFade = View(root.context)
                    cinematicFade.setBackgroundColor(Color.BLACK)
                    cinematicFadeView = cinematicFade

                    root.addView(cinematicFade)

                    return AnimationUtils.loadAnimation(root.context, R.anim.fade_in)
                }
            }
        }

        // Tablets in modal layout leave with a slow fade instead of the default exit animation.
        if (!enter && Device.Type.TABLET == Device.type && useModalLayout) {
            return AnimationUtils.loadAnimation(context, R.anim.slow_fade_out)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if (!isInPictureInPictureMode()) {
            // Rotation only yields the fullscreen layout in landscape. For example, a fullscreen
            // player rotated to portrait gets refreshLayout(false), which still applies fullscreen
            // in fixed mode. The layout is left alone while in picture-in-picture.
            val isExpandedLandscape = isFullscreen && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE
            refreshLayout(isExpandedLandscape)
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode)

        // Picture-in-picture shows only the player: the top bar becomes invisible (space kept) and
        // the fullscreen constraints apply. Leaving restores the bar and the layout that matches
        // isFullscreen.
        if (isInPictureInPictureMode) {
            video_top_bar?.visibility = View.INVISIBLE

            refreshLayout(true)
        } else {
            video_top_bar?.visibility = View.VISIBLE
            refreshLayout(isFullscreen)
        }

        // After leaving picture-in-picture with nothing started and the player not playing, the
        // play button returns so the user can start playback.
        if (!isInPictureInPictureMode && !started && player?.isPlaying() == false) {
            showPlayButton()
        }
    }

    /**
     * Branches are checked in order, and returning true consumes the press. The order is: comment
     * detail, collapsed search, dismissed player, fullscreen, search behind an expanded player,
     * no-history close, and finally stepping back through videoHistoryBackStack.
     */
    override fun onBackPressed(): Boolean {
        val commentRemoved = popCommentDetailFragmentIfNeeded()

        if (commentRemoved) {
            videoPagerAdapter?.refreshComments()
        } else if (isCollapsed) {
            closeMetadataSearch()
        } else if (isDismissed) {
            // Transition groups are turned off and the shared element return is made instant,
            // excluding the thumbnail, player and info container, so the dismissed screen just
            // slides out on phones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                container?.isTransitionGroup = false
            }

            if (Device.type == Device.Type.PHONE) {
                returnTransition = Slide()
            }

            sharedElementReturnTransition = (Fade()
                .setDuration(0L)
                .excludeTarget(R.id.video_thumbnail, true)
                .excludeTarget(R.id.video_player_container, true)
                .excludeTarget(R.id.video_info_container, true))

            return false
        } else if (isFullscreen) {
            // Leaving fullscreen consumes the press instead of closing the screen.
            player?.toggleFullscreen()
        } else if (childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") != null) {
            // A metadata search behind the expanded player takes back by dismissing the player
            // container, then refreshes the search if it has no results.
            dismissPlayerContainer()
            (childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.refreshIfEmpty()
        } else if (closeNoHistory || fixedFullscreenMode) {
            if (!isFullscreen) {
                // With history, the exit slides and fades the thumbnail, not the shared element
                // morph used for a first video.
                if (!videoHistoryBackStack.isEmpty()) {
                    returnTransition = Slide()
                    sharedElementReturnTransition = Fade()
                        .excludeTarget(R.id.video_thumbnail, true)
                }

                // Pending loads are dropped before returning false so that the activity can close
                // the screen.
                disposables.clear()

                return false
            }

            // A one-shot listener removes itself on the next fullscreen change and then repeats
            // the back press, so closing resumes after fullscreen has been left.
            vhxFullscreenBehavior.addOnFullscreenStateChangedListener(object : FullscreenBehavior.OnFullscreenStateChangedListener {
                override fun onChange(isFullscreen: Boolean) {
                    vhxFullscreenBehavior.removeOnFullscreenStateChangedListener(this)
                    activity?.onBackPressed()
                }
            })

            vhxFullscreenBehavior.exitFullscreen()
        } else if (isCollapsed || isDismissed || videoHistoryBackStack.isEmpty()) {
            // While casting, back closes the screen and leaves the player and cast session
            // untouched.
            if (isConnectedToChromecast) {
                return false
            }

            cancelLoading = true
            // The local player is torn down through the player service before the screen closes.
            homeActivity?.requestVHXPlayerService(BackPressedDestroyPlayer)

            disposables.clear()

            return false
        } else {
            // Otherwise there is history: back loads the previous video and consumes the press.
            vimeoPlayerControlsListener.goToPreviousMedia()
        }

        return true
    }

    override fun overrideWindowSoftInputMode() = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING

    override fun onDimBackgroundPressed() {
        // Marks the close as final before the base class handles the tap, so onBackPressed takes
        // the closing branch.
        closeNoHistory = true
        super.onDimBackgroundPressed()
    }

    /**
     * @param isFragmentPaused only considered while the player container is expanded and no subscription fragment is shown.
     */
    private fun stopPlaybackIfNeeded(isFragmentPaused: Boolean = !isResumed) {
        // While casting, serviceOwner is null, so nothing is paused and no player is destroyed
        // from here.
        homeActivity?.let {
            val serviceOwner = if (isConnectedToChromecast) {
                null
            } else {
                it
            }

            serviceOwner?.requestVHXPlayerService { vhxPlayerService ->
                vhxPlayerService.currentPlayer?.let { player ->
                    if (player.isCasting().not()) {
                        // A hidden player (subscription gate shown, collapsed or dismissed) is
                        // always paused. A visible one pauses only if it is playing and has not
                        // ended, the fragment is paused, background audio is off, no error is
                        // shown, and picture-in-picture is off.
                        val isHidden = homeActivity?.findSubscriptionFragment() != null || isCollapsed || isDismissed
                        val shouldPause = if (isHidden) {
                            true
                        } else {
                            (player.isPlaying()
                                && !ended
                                && isFragmentPaused
                                && !VHXApplication.preferences.backgroundAudio
                                && !(video_error_view?.isShown ?: false)
                                && !isInPictureInPictureMode())
                        }

                        debugLog("is playing: " + player.isPlaying() + ", is paused: " + isFragmentPaused)

                        if (shouldPause) {
                            // Accumulates: for example, onPause pauses a playing video and sets
                            // true, and the onStop call then sees isPlaying false but keeps true,
                            // so onResume still resumes.
                            wasPlaying = wasPlaying || player.isPlaying()
                            player.pause()
                        }
                    }
                }

                // Only a fragment being removed, and not casting, destroys the service's player
                // and marks loading as cancelled.
                if (isRemoving && !isConnectedToChromecast) {
                    cancelLoading = true
                    vhxPlayerService.destroyPlayer()
                }
            }
        }
    }

    override fun onEnteredForeground() {
        // Resumes an ad that was playing when the subscription gate opened, unless the player is
        // collapsed or dismissed.
        if (wasPlayingAd && !isCollapsed && !isDismissed) {
            player?.play()
        }

        super.onEnteredForeground()
    }

    fun refreshLayout(isFullscreen: Boolean) {
        // Fixed fullscreen mode always uses the full-screen constraints, whatever the argument.
        if (isFullscreen || fixedFullscreenMode) {
            activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
            constraints.applyConstraints(VideoDetailConstraints.State.FULL_SCREEN)
            useModalLayout = false
        } else {
            useModalLayout = Device.type == Device.Type.TABLET

            if (!isCollapsed && !isDismissed) {
                // The loader's visibility is saved and restored around applyConstraints, so
                // applying the expanded set cannot change whether the loader shows.
                video_detail_loading?.let { progressBar ->
                    val currentVisibility = progressBar.visibility
                    constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED)
                    progressBar.visibility = currentVisibility
                }
            }

            // Window fullscreen is cleared even while collapsed or dismissed, when the constraints
            // are left unchanged.
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
    }

    private fun setupViews() {
        setupOuterSeekBar()

        // A black wrapper behind the video avoids a light flash while showVideoWrapper fades it
        // in.
        video_wrapper?.setBackgroundColor(Color.BLACK)
        metadata_cast_and_crew?.setNestedScrollingEnabled(false)
        collapsed_close_button?.setOnClickListener {
            dismissPlayerContainer()
        }

        // Clicks go through onClick with a one-second (1000 ms) argument and land in
        // onPlayerContainerClicked.
        video_player_container?.onClick(TimeUnit.SECONDS.toMillis(1L)) {
            onPlayerContainerClicked()
        }
        video_thumbnail_collapsed?.setOnClickListener {
            expand()
        }
        collapsed_info_container?.setOnClickListener {
            expand()
        }
        // The error view's action retries playback with the same currentTrackInfo.
        video_error_view?.setActionPressed {
            startPlayer()
        }

        video_top_bar?.setActionCallback { action ->
            when (action) {
                is VHXVideoActionBar.Action.MinimizeButtonPressed -> {
                    // Minimize works like a final back press: comment details are popped first so
                    // the activity's back press reaches this fragment's closing branch.
                    closeNoHistory = true
                    popCommentDetailFragmentIfNeeded()
                    homeActivity?.onBackPressed()
                }
                is VHXVideoActionBar.Action.DialogDismiss -> {
                    // Closing a top bar dialog re-enters fullscreen if the shared behavior still
                    // reports fullscreen.
                    if (isFullscreen) {
                        vhxFullscreenBehavior.enterFullscreen()
                    }
                }
                is VHXVideoActionBar.Action.Forbidden -> {

                    // The when covers both Forbidden targets, mapping each to the gated action
                    // replayed after permission is granted.
                    val authorizedAction = when (action.target) {
                        VHXVideoActionBar.Action.Forbidden.Target.WATCH_LIST -> {
                            AuthorizedAction.MY_LIST
                        }
                        VHXVideoActionBar.Action.Forbidden.Target.DOWNLOAD -> {
                            AuthorizedAction.DOWNLOAD
                        }
                    }

                    dispatchAuthorizedAction(authorizedAction)
                }
            }
        }
    }

    private fun setupOuterSeekBar() {
        outer_seek_bar?.let { seekBar ->
            seekBar.appCompatSplitTrack = false
            seekBar.hideThumb()

            // A white continue-watching color would make the bar's thumb and progress white, so
            // they are tinted gray. Tint lists need API 21, so older versions filter the progress
            // drawable instead.
            if (Branded.continueWatchingColor == Color.WHITE) {
                with (seekBar) {
                    thumb.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        thumbTintList = ColorStateList.valueOf(Color.GRAY)
                        progressTintList = ColorStateList.valueOf(Color.GRAY)
                    } else {
                        progressDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN)
                    }
                }
            }
        }
    }

    fun setupCommentBox() {
        // Does nothing until a video is loaded. A forbidden action opens the subscription gate, a
        // permission request goes through the COMMENT gate, and a posted comment refreshes the
        // comment list.
        video?.let { video ->
            comment_box?.configureForVideo(video) { action ->
                when (action) {
                    is CommentBox.Action.Forbidden -> {
                        homeActivity?.launchSubscriptionGateIfNeeded(true, LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
                    }
                    is CommentBox.Action.RequestPermission -> {
                        dispatchAuthorizedAction(AuthorizedAction.COMMENT)
                    }
                    is CommentBox.Action.CommentPosted -> {
                        videoPagerAdapter?.refreshComments()
                    }
                }
            }
        }
    }

    /**
     * The same tag string is used as back stack name and fragment tag in onResume,
     * presentCommentDetailForComment and popCommentDetailFragmentIfNeeded; they only work together
     * while all of them match.
     */
    private fun findCommentDetailFragment() = childFragmentManager.findFragmentByTag("tv.vhx.comment.CommentDetailFragment") as? CommentDetailFragment

    /**
     * Returns the commit id, or null when no video is loaded. The detail is added over the info
     * container and named on the back stack, so a single inclusive pop removes it.
     */
    private fun presentCommentDetailForComment(comment: Comment): Int? {
        video?.let { video ->
            childFragmentManager.beginTransaction().apply {
                val fragment = CommentDetailFragment.newInstance(video, comment) {
                    videoPagerAdapter?.refreshComments()
                }
                setReorderingAllowed(true)

                setCustomAnimations(R.anim.push_up_in, 0, 0, R.anim.push_down_out)
                add(R.id.video_info_container, fragment, "tv.vhx.comment.CommentDetailFragment")
                addToBackStack("tv.vhx.comment.CommentDetailFragment")
                // Allowing state loss lets a tap that arrives after the state is saved still show
                // the detail.
                return commitAllowingStateLoss()
            }
        }

        return null
    }

    private fun popCommentDetailFragmentIfNeeded(): Boolean {
        try {
            // Returns true only when a comment detail was actually popped; onBackPressed relies on
            // this to decide whether the press was consumed.
            return childFragmentManager.popBackStackImmediate("tv.vhx.comment.CommentDetailFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE)
        } catch (exception: IllegalStateException) {
            // An IllegalStateException here means the pop came after the state was saved; it is
            // logged and reported as nothing popped.
            debugLog("Attempting to popBackStackImmediate() after onSaveInstanceState() has being called")
            exception.printStackTrace()
        }
        return false
    }

    fun loadUpNextAndSetupPager(onFinished: () -> Unit = {}) {
        video?.let { video ->
            if (isVideoPlayingOnChromecast(video.id)) {
                homeActivity
                    ?.requestVHXPlayerService(LoadUpNextCastPlaylistLambda(video, this, onFinished))
                return
            }

            // Resolves to -1 when the arguments lack a collection id, and to null only when there
            // are no arguments.
            val collectionId = arguments?.getLong(COLLECTION_ID_EXTRA, -1L)

            // Only Video items of the up-next response are kept. The request runs on the io
            // scheduler and its result on the main thread, and the subscription joins disposables
            // so onDestroy cancels it.
            productApiClient.video(video.id).upNextVideos(collectionId).map { it.items.filterIsInstance<Video>() }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                    onSuccess = LoadUpNextListLambda(video, this, onFinished),
                    onError = LoadUpNextErrorLambda(video, this, onFinished)
                )
                .addTo(disposables)
        }
    }

    fun setupVideoPager(video: Video, upNextItems: List<Video>) {
        // When an adapter already exists, the old tab listeners are removed, so reloading the
        // pager does not add another tab listener on each load.
        tab_layout?.also { tabLayout ->
            if (videoPagerAdapter != null) {
                tabLayout.clearOnTabSelectedListeners()
            }
        }

        val videoPagerAdapter = VideoPagerAdapter(
            video,
            upNextItems,
            comment_box,
            video_detail_loading
        ).apply {
            setOnUpNextItemActionCallback { action ->
                if (action is VHXListItemHolder.ListItemAction.Selected && hasStartedPostponedTransition) {
                    val nextVideo = action.itemContext.item as? Video ?: return@setOnUpNextItemActionCallback
                    goToVideo(
                        videoId = nextVideo.id,
                        upNextCollectionId = nextVideo.upNextCollection?.id,
                        autoPlay = this@VideoDetailFragment.autoPlay,
                        addToVideoHistoryBackStack = true
                    )
                }
            }
            setOnCommentSelectedListener { comment ->
                presentCommentDetailForComment(comment)
            }
        }

        view_pager?.adapter = videoPagerAdapter
        // With no tabs, the description is always expanded and takes the whole info area instead
        // of sharing it with a pager.
        setDescriptionViewAlwaysExpanded(!videoPagerAdapter.hasTabs)

        // Tabs are wired only when the adapter has them; passing false keeps the tabs from being
        // refilled automatically on adapter changes.
        tab_layout?.takeIf { videoPagerAdapter.hasTabs }?.let { tabLayout ->

            tabLayout.setupWithViewPager(view_pager, false)
            customAccentColor?.let { customAccentColor ->

                tabLayout.setSelectedTabIndicatorColor(customAccentColor)
            }

            val viewPager = view_pager
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager?.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }

        this.videoPagerAdapter = videoPagerAdapter
        // The next button appears only when the up-next list has at least one item.
        player?.controls?.setHasNextMedia(upNextItems.isNotEmpty())
    }

    private fun loadVideoInfo(args: Bundle) {
        // Fixed fullscreen mode also sets hideTopControls from the same extra.
        fixedFullscreenMode = args.getBoolean(FIXED_FULLSCREEN_EXTRA, false)
        hideTopControls = args.getBoolean(FIXED_FULLSCREEN_EXTRA, false)

        // -1 means no accent color. Any other value, including an opaque ARGB color, is kept.
        customAccentColor = args.getInt(COLOR_EXTRA, -1).takeIf {
                accentColor -> accentColor != -1
        }

        shouldGoFullscreen = args.getBoolean(FULLSCREEN_EXTRA, false)
        // Ids must be positive. For example, a bundle without VIDEO_ID_EXTRA gives the default 0,
        // which becomes null, so an error toast is shown and back is pressed.
        val videoId = args.getLong(VIDEO_ID_EXTRA, 0).takeIf { videoId ->
                videoId > 0
        }

        if (videoId != null) {
            loadVideo(videoId, args)
        } else {
            ToastHelper.showToast(context, R.string.general_content_load_title_error)
            activity?.onBackPressed()
        }
    }

    private fun loadVideo(videoId: Long, args: Bundle) {
        // Separately from the display data, stored offline content with DRM gets its license
        // reloaded; that chain's errors are only printed and do not affect the screen.
        context?.let { context ->
            VimeoOTTApiClient.offlineContentApi.get(videoId)
                .subscribeOn(Schedulers.io())
                .filter { offlineContent ->
                    return@filter offlineContent?.hasDrm() == true
                }
                .flatMapSingle(LoadVideoLicenseFunction(context))
                .subscribeBy(onError = { throwable ->
                    throwable.printStackTrace()
                })
                .let(disposables::add)
        }

        val videoApiClient = productApiClient.video(videoId)
        // With network access the video is fetched with the COMBINED strategy. Without it, only
        // local data is used, and the load counts as offline, which changes how emissions are
        // counted below.
        val (videoFetchStrategy, isOfflineContent)  = if (ConnectivityHelper.hasNetworkAccess) {
            Pair(VimeoOTTApiClient.FetchPriorityStrategy.COMBINED, false)
        } else {
            // No network access: local content only.
            Pair(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL, true)
        }

        val observableVideo = videoApiClient.get(videoFetchStrategy).toObservable()
        // A failed subtitle request becomes the fallback value, so that combineLatest still emits.
        val observableSubtitles = videoApiClient.subtitles()
            .map { it as List<Subtitle> }
            .onErrorReturn(LoadVideoSubtitlesFallback)
            .toObservable()
        val observablePlayState = videoApiClient.playState()
            .map {
                // Trailers in fixed fullscreen mode ignore the saved position and start at
                // initialTime, as does any failed play state request.
                if (fixedFullscreenMode) {
                    initialTime
                } else {
                    it.timeCode
                }
            }
            .onErrorReturn { _ -> initialTime }
            .toObservable()


        // combineLatest emits once all three sources have a value and again whenever any of them
        // emits. The returned Boolean is false for the first emission of an online load and true
        // afterwards.
        Observable.combineLatest(
            observableVideo,
            observableSubtitles,
            observablePlayState,
            Function3<Video, List<Subtitle>, Long, Boolean> { video, subtitles, currentProgressInMilliseconds ->
                val hadVideo = this.video != null

                // Online, the first emission finds video null and yields false, so no view event
                // is sent; later emissions yield true. Offline, every emission yields true.
                // loadNewVideo nulls video, so the count restarts for each video.
                val shouldSendEvent = hadVideo || isOfflineContent

                this.video = video

                if (shouldSendEvent) {
                    AnalyticsClient.sendViewEvent(AnalyticsClient.View.VIDEO, video)
                }

                currentTrackInfo = TrackInfo(
                    trackID = video.id,
                    adTag = video.links.advertising?.href?.takeIf { VHXApplication.preferences.adsEnabled },
                    playState = currentProgressInMilliseconds,
                    subtitles = subtitles,
                    trackTitle = video.title ?: video.name,
                    description = video.descriptionPlainText,
                    videoDuration = video.duration.seconds,
                    thumbURL = video.thumbnail.medium,
                    trackColor = String.format("#%06X", 0xFFFFFF and (customAccentColor ?: Branded.iasButtonColor)),
                    collectionName = video.parentName,
                    contentType = if (fixedFullscreenMode) "trailer" else video.contentType,
                    isLive = video.isLiveStream
                )

                return@Function3 shouldSendEvent
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onNext = { lastEmission ->
                    val firstEmission = isOfflineContent || !lastEmission

                    video?.let { video -> setupViewsWithVideo(args, video, firstEmission) }

                    if (lastEmission && playWhenReady) {
                        startPlayer()
                    }
                },
                onError = { throwable ->
                    val hasVideo = video != null
                    when {
                        throwable.isGeoBlockingException() -> {
                            VHXApplication.showToast(R.string.video_player_errors_geoblocked_message_error)
                            activity?.onBackPressed()
                        }
                        !hasVideo -> {
                            VHXApplication.showToast(R.string.general_content_load_title_error)
                            activity?.onBackPressed()
                        }
                        playWhenReady -> startPlayer()
                        else -> { }
                    }
                }
            ).let(disposables::add)
    }

    private fun setupViewsWithVideo(args: Bundle, video: Video, firstEmission: Boolean = true) {
        // The local helpers below fill the header, parent title and description, release the
        // postponed transition and handle autoplay. postVideoSetup runs them in that order.
        fun setupHeader(video: Video) {
            val title = video.title ?: video.name
            video_info_title?.text = title
            collapsed_title?.text = title
            video_info_subtitle?.text = video.contentType
            collapsed_subtitle?.text = video.parentName
        }

        fun setupParentTitle(video: Video) {
            val parentName = video.parentName
            metadata_parent_title?.text = parentName
            // The parent title row is hidden when the video has no parent name.
            metadata_parent_title?.visibility = if (parentName.isNullOrEmpty()) View.GONE else View.VISIBLE
        }

        fun setupDescription(video: Video) {
            video_expandable_description?.text = video.descriptionPlainText
        }

        fun startPostponedTransitionIfNeeded() {
            // hasStartedPostponedTransition guarantees that startPostponedEnterTransition runs
            // only once per fragment, even when up-next loads repeat.
            if (postponedEnterAnimation && !hasStartedPostponedTransition) {
                hasStartedPostponedTransition = true
                startPostponedEnterTransition()
            }
        }

        fun autoPlayIfNeeded(args: Bundle) {
            // Reads AUTOPLAY_EXTRA with false as the default and goes through the PLAYBACK gate
            // rather than calling startPlayer directly. Autoplay is skipped when playback has
            // already started.
            if (args.getBoolean(AUTOPLAY_EXTRA, false) && !started) {
                dispatchAuthorizedAction(AuthorizedAction.PLAYBACK)
            }
        }

        val postVideoSetup = {
            setupHeader(video)
            setupParentTitle(video)
            setupDescription(video)
            SetupCastAndCrewLambda(this)(video)
            SetupTagsLambda(this)(video)
            setupCommentBox()
            setupPlayer()

            if (firstEmission) {
                loadUpNextAndSetupPager { startPostponedTransitionIfNeeded() }
                autoPlayIfNeeded(args)
            }
        }

        // Without a postponed shared element, the first emission fades the placeholder thumbnail
        // out over FADE_DURATION (200 ms) and runs the setup only when the fade ends, so views are
        // filled once the thumbnail is gone.
        if (firstEmission && !postponedEnterAnimation) {
            hidePlayButton(false)

            // Fade out the thumbnail before the rest of the views are set up
            video_thumbnail?.let { thumbnail ->
                thumbnail.animate()
                    .alpha(0f)
                    .setDuration(FADE_DURATION)
                    .withEndAction {
                        thumbnail.visibility = View.INVISIBLE
                        postVideoSetup()
                    }
                    .start()
            }
        } else {
            postVideoSetup()
        }
    }

    private fun setDescriptionViewAlwaysExpanded(expanded: Boolean) {
        // A touch listener returning true consumes the event, so the info scroll view scrolls only
        // when the description is always expanded.
        info_scrollview?.setOnTouchListener { _, _ -> !expanded }

        video_expandable_description?.alwaysExpanded = expanded
        tab_layout?.visibility = if (expanded) View.GONE else View.VISIBLE

        /** Swap the app bar behavior and height for the expanded state */
        val coordinatorLayoutParams = info_and_tabs_bar_layout?.layoutParams as? CoordinatorLayout.LayoutParams
        // Expanded, the app bar fills the parent and uses the scrolling view behavior; otherwise
        // it wraps its content with the standard app bar behavior, so it can scroll away above the
        // pager.
        coordinatorLayoutParams?.behavior = if (expanded) AppBarLayout.ScrollingViewBehavior() else AppBarLayout.Behavior()
        coordinatorLayoutParams?.height = if (expanded) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private val isConnectedToChromecast
        get() = castManager?.isConnected ?: false

    fun isVideoPlayingOnChromecast(videoID: Long): Boolean {
        // False when there is no cast manager or no playback info, because null never equals the
        // id.
        return castManager?.playbackInfo?.videoId == videoID
    }

    fun startPlayer() {
        // Guarded so that repeated calls (setter, retries, emissions) start one playback at a
        // time; the play button fades out before the player service is asked for a player.
        if (!started && !isLoadingVideo) {
            playbackRequestDisposable?.dispose()
            hidePlayButton(true)
            isLoadingVideo = true
            video_wrapper?.let {
                homeActivity?.requestVHXPlayerService { vhxPlayerService ->
                    timeoutHandler.removeCallbacksAndMessages(null)
                    // If playback has not started once the timeout expires (25 s casting, 15 s
                    // locally), loading ends and the TIMEOUT error appears; onPlaybackStarted
                    // cancels this.
                    timeoutHandler.postDelayed({
                        if (!started) {
                            isLoadingVideo = false
                            showErrorMessage(TimeoutException())
                        }
                    }, startPlaybackTimeout)

                    // The service prepares the player inside video_wrapper from currentTrackInfo,
                    // so loadVideo must have built it first. The new player then gets its listener
                    // and controls before playback starts.
                    player = vhxPlayerService.preparePlayer(it, currentTrackInfo)
                    setupPlayer()
                    player?.startPlayback()
                }
            }
        }
    }

    private val startPlaybackTimeout: Long
        get() = if (isConnectedToChromecast) START_CAST_PLAYBACK_TIMEOUT else START_LOCAL_PLAYBACK_TIMEOUT

    fun showErrorMessage(exception: Throwable? = null) {

        val isNetworkException = !NetworkHelper.isNetworkAvailable(context)

        val hasDrmCallback = player?.playbackInfo?.mediaDrmCallback != null

        // Checked in order, so the first match wins: for example, a timeout while casting a DRM
        // video shows TIMEOUT, not CAST_DRM; with no cast and no network the error is NETWORK.
        val errorType: VideoErrorView.ErrorType = when {
            exception is TimeoutException -> VideoErrorView.ErrorType.TIMEOUT
            isConnectedToChromecast && hasDrmCallback          -> VideoErrorView.ErrorType.CAST_DRM
            isConnectedToChromecast                            -> VideoErrorView.ErrorType.CAST
            isNetworkException                                 -> VideoErrorView.ErrorType.NETWORK
            else                                               -> VideoErrorView.ErrorType.GENERIC
        }
        video_error_view?.showAs(errorType)
        // The error hides the play button, pauses the player and hides its controls, but keeps the
        // top bar buttons visible so the user can still minimize or act.
        hidePlayButton(true)
        player?.pause()
        player?.controls?.hideAllControls()
        video_top_bar?.setActionButtonsVisible(true)
        video_top_bar?.setMinimizeButtonVisible(true)
    }

    fun hideErrorMessage() {
        video_error_view?.hide()
        // Undoes showErrorMessage for the error view and the controls; the play button and top bar
        // are left as they are.
        player?.controls?.showAllControls()
    }

    fun resetPlayer() {
        player?.controls?.hide()
        hideVideoWrapper()

        // In picture-in-picture the play button stays hidden after a reset.
        if (!isInPictureInPictureMode()) {
            showPlayButton()
        }
    }

    /**
     * Every call builds a fresh controls view for the current player. Nothing happens without a
     * context or a player, which is the case for the calls made before startPlayer has prepared
     * one.
     */
    fun setupPlayer() {
        context?.let { context ->
            player?.let { player ->
                player.addListener(vhxVideoPlayerListener)

                val controls = player.controls
                // The old controls view is unregistered as both a player listener and an ad
                // listener before being replaced, so only the new one receives events.
                if (controls != null) {
                    player.removeVideoPlayerListener(controls as VimeoVideoPlayerListener)
                    player.removeVideoPlayerAdListener(controls as VimeoVideoPlayerAdListener)
                }

                val controlsView = VimeoPlayerControls(player as VimeoVideoPlayer, context)
                controlsView.setControlsListener(vimeoPlayerControlsListener)

                // Previous and next navigation in the controls requires a logged-in user with
                // continuous playback turned on.
                val videoNavigation = VHXApplication.preferences.isLoggedIn && VHXApplication.preferences.continuousPlayback
                controlsView.setConfig(
                    VimeoPlayerControlsConfig(
                        isVideoNavigationEnabled = videoNavigation,
                        liveControlContainerLayout = outer_seek_bar,
                        liveEventNotStarted = video?.scheduledAt?.let { scheduledDate ->
                            player.context.getString(R.string.video_player_live_event_scheduled_text) + "\n" + DateUtils.getFormattedDateTime(scheduledDate, true)
                        } ?: player.context.getString(R.string.video_player_live_event_scheduled_no_date_text),
                        liveEventEnded = player.context.getString(R.string.video_player_live_event_ended_text)
                    )
                )

                controlsView.hasPreviousMedia = !videoHistoryBackStack.isEmpty()

                // A pending live event shows its message instead of the fixed-fullscreen profile;
                // the when picks only the first matching case.
                when {
                    video?.isLiveAndPending == true -> controlsView.showLiveMessage(controlsView.config.liveEventNotStarted)
                    fixedFullscreenMode             -> controlsView.setProfile(VimeoPlayerControlProfile.FIXED_FULLSCREEN)
                }

                controlsView.setCustomBufferingSpinner(buffering_progress_bar)

                player.controls = controlsView
                // The shared fullscreen behavior gets the current activity again before being
                // attached, since the player may be new.
                vhxFullscreenBehavior.ownerActivity = activity
                player.fullscreenBehavior = vhxFullscreenBehavior
            }
        }
    }

    fun showVideoWrapper() {
        // The wrapper fades from 0 to 1 over 300 ms and becomes visible when the fade starts. The
        // outer seek bar is reset to 0 with no thumb.
        video_wrapper?.let { videoWrapper ->
            videoWrapper.alpha = 0f
            videoWrapper.animate()
                .alpha(1f)
                .setDuration(300L)
                .withStartAction {
                    videoWrapper.visibility = View.VISIBLE
                }
                .withEndAction {
                    videoWrapper.alpha = 1f
                }
                .start()
        }

        outer_seek_bar?.let { outerSeekBar ->

            outerSeekBar.progress = 0
            outerSeekBar.hideThumb()
        }
    }

    fun hideVideoWrapper() {
        // The wrapper fades out over 300 ms and becomes INVISIBLE, keeping its space. The
        // buffering spinner and outer seek bar are hidden at once.
        video_wrapper?.let { videoWrapper ->
            videoWrapper.animate()
                .alpha(0f)
                .setDuration(300L)
                .withEndAction {
                    videoWrapper.visibility = View.INVISIBLE
                }.start()
        }

        buffering_progress_bar?.visibility = View.INVISIBLE

        outer_seek_bar?.let { outerSeekBar ->

            outerSeekBar.visibility = View.INVISIBLE
            outerSeekBar.progress = 0
            outerSeekBar.hideThumb()
        }
    }

    fun showPlayButton() {
        // The play button never shows over the error view, and it is left unchanged when the error
        // view is not available.
        video_error_view?.let { errorView ->
            if (!errorView.isShown) {
                play_button?.let { playButton ->

                    if (playButton.visibility != View.VISIBLE) {
                        playButton.visibility = View.VISIBLE
                        // Cancels a running hide animation, whose end action would otherwise set
                        // GONE after the button was shown.
                        playButton.animate().cancel()
                        playButton.animate()
                            .alpha(1f)
                            .setDuration(ANIMATION_DURATION)
                            .start()
                    } else if (playButton.alpha < 1.0f) {
                        playButton.animate()
                            .alpha(1f)
                            .setDuration(ANIMATION_DURATION)
                            .start()
                    }
                }
            }
        }

        video_top_bar?.setMinimizeButtonVisible(true)
        video_top_bar?.setActionButtonsVisible(true)
    }

    fun hidePlayButton(animated: Boolean) {
        // Only a visible button is hidden; animated, it fades for ANIMATION_DURATION (200 ms) and
        // then becomes GONE.
        play_button?.takeIf { it.visibility == View.VISIBLE }?.let { playButton ->
            if (animated) {
                ViewCompat.animate(playButton)
                    .alpha(0f)
                    .setDuration(ANIMATION_DURATION)
                    .withEndAction {
                        playButton.visibility = View.GONE
                    }
                    .start()
            } else {
                playButton.visibility = View.GONE
            }
        }
    }

    fun dispatchAuthorizedAction(authorizedAction: AuthorizedAction) {
        lastAuthorizedAction = authorizedAction

        // Fast path without a permission refresh: playback the video already allows, or a download
        // of a purchased video. && binds tighter than ||, so each clause is checked on its own.
        if (authorizedAction == AuthorizedAction.PLAYBACK && PermissionManager.hasPermission(video) || (authorizedAction == AuthorizedAction.DOWNLOAD && PurchaseManager.isPurchaseVideo(video))) {
            onAccessGranted()
            return
        }

        // Without an activity the action stays recorded but is neither granted nor refused.
        val activity = activity ?: return
        PermissionManager.updatePermissionStatus(activity) { isAuthorized ->
            if (isAuthorized) {
                onAccessGranted()
            } else {
                handleForbiddenAction()
            }
        }
    }

    private fun handleForbiddenAction() {
        // The gate is opened first; whether an ad was playing is recorded so that
        // onEnteredForeground can resume it.
        showSubscribeDialog()
        wasPlayingAd = player?.isDisplayingAd() ?: false

        // A visible fade overlay is hidden after 100 ms, and the themed status bar flags are
        // restored so the gate is not shown in fullscreen.
        if (cinematicFadeView?.visibility == View.VISIBLE) {
            activity?.let { activity ->
                activity.window?.decorView?.systemUiVisibility = ThemeManager.getThemeStatusBarFlags(activity) or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            }
            cinematicFadeView?.let { fadeView ->
                fadeView.postDelayed({
                    fadeView.visibility = View.GONE
                }, 100)
            }
        }

        // A started or loading video that has not ended is paused (if loading or playing);
        // otherwise the play button is shown so the user can try again.
        if ((started || isLoadingVideo) && !ended) {
            if (isLoadingVideo || player?.isPlaying() == true) {
                player?.pause()
            }
        } else {
            showPlayButton()
        }
    }

    fun onPlayerContainerClicked() {
        // A tap on a collapsed player expands it; after the end, playback restarts from 0;
        // otherwise the tap asks the PLAYBACK gate.
        if (isCollapsed) {
            expand()
        } else if (ended) {
            player?.playbackInfo?.initialTime = 0L
            // Live streams go through startPlayer again; on-demand videos restart on the existing
            // player. When no video is loaded, only ended is reset.
            when (video?.isLiveStream) {
                true -> startPlayer()
                false -> {
                    player?.startPlayback()
                    hidePlayButton(false)
                }
                else -> Unit
            }
            ended = false
        } else {
            dispatchAuthorizedAction(AuthorizedAction.PLAYBACK)
        }
    }

    private fun showSubscribeDialog() {
        // Fullscreen is left before the subscription gate is launched.
        vhxFullscreenBehavior.exitFullscreen()
        homeActivity?.launchSubscriptionGate(LaunchOptions(launchAnimation = LaunchAnimation.SLIDE))
    }

    private fun onAccessGranted() {
        // Every grant refreshes the comment box permissions and the up-next list before the action
        // recorded last is performed.
        comment_box?.updateCommentBoxPermissions()
        videoPagerAdapter?.reloadUpNext()

        when (lastAuthorizedAction) {
            AuthorizedAction.COMMENT    -> {
                // An open comment detail gets its permissions updated; otherwise the comment box
                // opens the keyboard.
                val commentDetailFragment = findCommentDetailFragment()
                if (commentDetailFragment != null) {
                    commentDetailFragment.updateCommentPermissions()
                } else {
                    comment_box?.showKeyboard()
                }
            }
            // Through the setter this starts the player at once if the video is loaded; otherwise
            // loadVideo starts it when the data arrives.
            AuthorizedAction.PLAYBACK   -> playWhenReady = true
            AuthorizedAction.MY_LIST    -> video_top_bar?.performWatchlistAction()
            AuthorizedAction.DOWNLOAD   -> video_top_bar?.performDownloadAction()
            null                        -> Unit
        }
    }

    private fun goToVideo(videoId: Long, upNextCollectionId: Long? = null, autoPlay: Boolean = true, addToVideoHistoryBackStack: Boolean = false) {
        // Switching videos only happens while the fragment is visible.
        if (isVisible) {

            // The collection id that comes with the current video onto the history stack; -1 when
            // the arguments lack one, null without arguments.
            val collectionID = arguments?.getLong(COLLECTION_ID_EXTRA, -1)

            video?.id?.let { videoID ->

                if (addToVideoHistoryBackStack) {
                    videoHistoryBackStack.push(Pair(videoID, collectionID))
                }
            }

            Bundle().apply {
                putLong(VIDEO_ID_EXTRA, videoId)
                customAccentColor?.let { customAccentColor ->

                    putInt(COLOR_EXTRA, customAccentColor)
                }

                // The new video autoplays only if requested and the fragment is resumed, and it
                // stays fullscreen if the current one is.
                putBoolean(AUTOPLAY_EXTRA, autoPlay && isResumed)

                putBoolean(FULLSCREEN_EXTRA, isFullscreen)

                (upNextCollectionId ?: collectionID)?.let { collectionId ->
                    putLong(COLLECTION_ID_EXTRA, collectionId)
                }

                // The fragment arguments are replaced only while resumed; either way the new
                // bundle drives loadNewVideo.
                if (isResumed) {
                    arguments = this
                }

                loadNewVideo(this)
            }
        }
    }

    fun loadNewVideo(args: Bundle) {
        // Outside fullscreen, the player expands with the loader showing while the new video
        // loads.
        if (!isFullscreen) {
            expand(true)
        }

        val videoId = args.getLong(VIDEO_ID_EXTRA, -1)
        // For example, newInstance(42) sets trackID 42, so a request for video 42 only hides the
        // loader. A missing id (-1) never matches.
        if (videoId >= 0 && videoId == currentTrackInfo.trackID) {
            video_detail_loading?.visibility = View.INVISIBLE
            return
        }

        timeoutHandler.removeCallbacksAndMessages(null)
        // The old controls lose their listener, so previous and next taps cannot trigger another
        // switch during loading.
        player?.controls?.setControlsListener(null)

        popCommentDetailFragmentIfNeeded()

        // Clearing video makes the next combined emission count as the first one for this video.
        // playWhenReady is set to false, which through its setter only stores the value.
        video = null
        autoPlay = false
        started = false
        isLoadingVideo = false
        wasPlaying = false
        ended = false

        playWhenReady = false
        playbackRequestDisposable?.dispose()

        // The current player is handed to the player service for teardown before the new video's
        // info is loaded.
        homeActivity?.requestVHXPlayerService(LoadNewVideoDestroyPlayer)

        // The error view and the video wrapper are cleared, so the new video starts from a blank
        // player area.
        hideErrorMessage()
        hideVideoWrapper()

        loadVideoInfo(args)
    }

    fun showMetadataSearch(metadata: Metadata) {
        val existingFragment = childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment")
        // An existing search fragment is reused; a new one is added with fast fades. Either way
        // the player collapses, and the search runs once the collapse finishes.
        if (existingFragment is MetadataSearchFragment) {
            collapse(ShowMetadataSearchAction(existingFragment, metadata))
        } else {
            val metadataSearchFragment = MetadataSearchFragment.newInstance(metadata)
            childFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.fade_in_fast, 0, 0, R.anim.fade_out_fast)
                .add(R.id.container_metadata_search, metadataSearchFragment, "tv.vhx.video.metadata.MetadataSearchFragment")
                .commit()

            collapse { metadataSearchFragment.refreshIfEmpty() }
        }
    }

    private fun expand(showLoader: Boolean = false, endAction: () -> Unit = {}) {
        // Already expanded: with showLoader the loader fades in over 300 ms and endAction runs
        // afterwards; otherwise endAction runs right away.
        if (constraints.state == VideoDetailConstraints.State.EXPANDED) {
            if (showLoader) {
                video_detail_loading?.let { progressBar ->

                    progressBar.animate()
                        .alpha(1f)
                        .setDuration(300L)
                        .withStartAction { progressBar.visibility = View.VISIBLE }
                        .withEndAction { endAction.invoke() }
                        .start()
                }
            } else {
                endAction.invoke()
            }
            return
        }

        (childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.dispose()

        // The collapsed thumbnail shows the same image as the main thumbnail.
        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        // When the transition ends, playback paused by collapse or dismiss resumes, then endAction
        // runs.
        val transition = ExpandVideoDetailTransition(isDismissed) { _ ->
            if (wasPlaying) {
                player?.play()
                wasPlaying = false
            }

            endAction.invoke()
        }

        // beginDelayedTransition must come before applyConstraints, so the constraint change is
        // animated and not applied at once.
        container?.let { container ->
            TransitionManager.beginDelayedTransition(container, transition)
        }

        constraints.applyConstraints(VideoDetailConstraints.State.EXPANDED, transition)

        // Without showLoader the loader is hidden; with it, the loader's visibility is left as it
        // is.
        if (!showLoader) {
            video_detail_loading?.visibility = View.INVISIBLE
        }
    }

    private fun collapse(endAction: () -> Unit = {}) {
        // Already collapsed: endAction runs at once without any transition.
        if (constraints.state == VideoDetailConstraints.State.COLLAPSED) {
            endAction.invoke()
            return
        }

        if (video_thumbnail_collapsed?.drawable != video_thumbnail?.drawable) {
            video_thumbnail_collapsed?.setImageDrawable(video_thumbnail?.drawable)
        }

        // Playback pauses while collapsed and wasPlaying records it so that expand resumes it.
        if (player?.isPlaying() == true) {
            wasPlaying = true
            player?.pause()
        }

        val transition = CollapseVideoDetailTransition { _ ->
            video_expandable_description?.takeUnless { it.alwaysExpanded }?.resetDescriptionView()
            endAction.invoke()
        }

        container?.let { container ->
            TransitionManager.beginDelayedTransition(container, transition)
        }

        constraints.applyConstraints(VideoDetailConstraints.State.COLLAPSED, transition)
    }

    private fun dismissPlayerContainer() {
        // Same pause bookkeeping as collapse, with no end action; expand later resumes playback.
        if (constraints.state == VideoDetailConstraints.State.DISMISSED) return

        if (player?.isPlaying() == true) {
            wasPlaying = true
            player?.pause()
        }

        val transition = DismissVideoDetailTransition()

        container?.let { container ->
            TransitionManager.beginDelayedTransition(container, transition)
        }

        constraints.applyConstraints(VideoDetailConstraints.State.DISMISSED, transition)
    }

    fun closeMetadataSearch() {
        val closeSearch = { (childFragmentManager.findFragmentByTag("tv.vhx.video.metadata.MetadataSearchFragment") as? MetadataSearchFragment)?.dispose() }

        when {
            isDismissed -> {
                closeSearch()
                homeActivity?.onBackPressed()
            }
            isCollapsed -> expand(endAction = { closeSearch() })
        }
    }

    /**
     * Both getters read constraints, so they must not be used before onViewCreated has assigned
     * it.
     */
    private val isDismissed
        get() = constraints.state == VideoDetailConstraints.State.DISMISSED

    val isCollapsed
        get() = constraints.state == VideoDetailConstraints.State.COLLAPSED

    /**
     * Gated actions that dispatchAuthorizedAction checks and onAccessGranted performs once
     * allowed.
     */
    enum class AuthorizedAction { PLAYBACK, DOWNLOAD, COMMENT, MY_LIST }

    private var shouldGoFullscreen: Boolean = false

    companion object {
        /**
         * Start timeouts in milliseconds picked by startPlaybackTimeout: 25 s when casting, 15 s
         * when playing locally.
         */
        private const val START_CAST_PLAYBACK_TIMEOUT = 25000L
        private const val START_LOCAL_PLAYBACK_TIMEOUT = 15000L
        const val VIDEO_ID_EXTRA = "VideoDetail.videoId"
        const val COLLECTION_ID_EXTRA = "VideoDetail.collectionId"
        const val COLOR_EXTRA = "VideoDetail.color"
        const val AUTOPLAY_EXTRA = "VideoDetail.autoplay"
        const val FULLSCREEN_EXTRA = "VideoDetail.fullscreen"
        const val NO_SHARE_EXTRA = "VideoDetail.hideShare"
        const val NO_WATCHLIST_EXTRA = "VideoDetail.noWatchlist"
        const val FIXED_FULLSCREEN_EXTRA = "VideoDetail.FixedFullscreen"
        const val TAG = "tv.vhx.video.VideoDetailFragment"
        private const val ANIMATION_DURATION = 200L
        private const val FADE_DURATION = 200L

        fun newInstance(videoId: Long, collectionId: Long? = null, onFullscreen: Boolean = false): VideoDetailFragment {
            return VideoDetailFragment().apply {
                // Seeds trackID with the requested id, so loadNewVideo skips a request for the
                // same video. Only FULLSCREEN_EXTRA is set here, and onCreate still requires
                // autoplay and no cast session.
                currentTrackInfo = TrackInfo(trackID = videoId)
                arguments = Bundle().apply {
                    putLong(VIDEO_ID_EXTRA, videoId)
                    putBoolean(FULLSCREEN_EXTRA, onFullscreen)
                    collectionId?.let { collectionId ->

                        putLong(COLLECTION_ID_EXTRA, collectionId)
                    }
                }
            }
        }

        /**
         * Trailer screens open in fixed fullscreen mode with no collection, so their play position
         * comes from initialTime and their content type is reported as trailer.
         */
        fun newInstanceForTrailer(videoId: Long): VideoDetailFragment {
            return VideoDetailFragment().apply {
                arguments = Bundle().apply {
                    putLong(VIDEO_ID_EXTRA, videoId)
                    putBoolean(FIXED_FULLSCREEN_EXTRA, true)
                }
            }
        }
    }
}
