/*
 * Plays one video full screen inside a black, focusable FrameLayout. onViewCreated builds the
 * player, its controls and its repeat mode, and sends a video screen event. It then fetches the
 * resume second off the main thread and starts playback with it on the main thread. onResume and
 * onPause play and pause the player, and onDestroyView cancels the pending fetch and releases the
 * player.
 */
package tv.vhx.tv.player

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import com.valrebex.player.controls.VimeoPlayerControls
import com.valrebex.player.controls.VimeoPlayerControlsConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import com.google.android.exoplayer2.Player
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.Screen
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.video.playback.TrackInfo
import tv.vhx.video.playback.VHXVideoPlayer

/**
 * Full-screen TV playback of one video through the app's player, from its resume point (or the start when [startOver]).
 * Leaving pauses the player, which stores the resume point.
 */
class TvPlaybackFragment() : Fragment() {

    /**
     * Puts every value in arguments rather than fields, so the values survive when the fragment is
     * re-created through the empty constructor.
     */
    constructor(videoId: Long, contextParent: ContextParent?, startOver: Boolean = false, analyticsScreen: String? = null) : this() {
        arguments = bundleOf(VIDEO_ID to videoId, CONTEXT_PARENT to contextParent, START_OVER to startOver, SCREEN to analyticsScreen)
    }

    /**
     * Null before onViewCreated and again after onDestroyView.
     */
    var player: VHXVideoPlayer? = null
        private set
    /**
     * Kept so onDestroyView can cancel the resume-point fetch.
     */
    private var request: Disposable? = null

    private val videoId get() = requireArguments().getLong(VIDEO_ID)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { setBackgroundColor(Color.BLACK); isFocusable = true }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val player = VHXVideoPlayer(requireContext()).also { player = it }
        // Reads the loop preference once per view; REPEAT_MODE_ONE replays this video endlessly.
        player.exoPlayer.repeatMode = if (VHXApplication.preferences.loopVideos) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        (view as FrameLayout).addView(player.playerView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        player.controls = VimeoPlayerControls(player, requireContext()).apply {
            setConfig(VimeoPlayerControlsConfig(
                liveEventNotStarted = getString(R.string.video_player_live_event_scheduled_no_date_text),
                liveEventEnded = getString(R.string.video_player_live_event_ended_text),
            ))
        }
        val parent = BundleCompat.getParcelable(requireArguments(), CONTEXT_PARENT, ContextParent::class.java)
        AnalyticsClient.sendScreenEvent(Screen.VIDEO, videoId, AnalyticsItemType.Video, parent)
        // Starting over skips the network. Otherwise a completed play state restarts at 0 and any
        // error also gives 0, so playback starts either way. For example, timeCode 312 with
        // completed false resumes at 312 seconds.
        val resume = if (requireArguments().getBoolean(START_OVER)) {
            io.reactivex.Single.just(0L)
        } else {
            BrandInteractor.siteApiClient.video(videoId).playState().map { if (it.completed) 0L else it.timeCode }.onErrorReturnItem(0L)
        }
        request = resume.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { seconds ->
            player.trackInfo = TrackInfo(trackID = videoId, playState = seconds)
            player.startPlayback()
        }
    }

    override fun onResume() {
        super.onResume()
        // Skips play() while the player has no playbackInfo, which leaves the first start to the
        // subscription in onViewCreated.
        player?.takeIf { it.playbackInfo != null }?.play()
    }

    override fun onPause() {
        player?.pause()
        super.onPause()
    }

    override fun onDestroyView() {
        // Disposes the fetch first so a late result cannot start a released player. Then the field
        // is nulled so onResume and onPause do nothing without a view.
        request?.dispose()
        player?.release()
        player = null
        super.onDestroyView()
    }

    private companion object {
        const val VIDEO_ID = "TvPlaybackFragment.videoId"
        const val CONTEXT_PARENT = "TvPlaybackFragment.contextParent"
        const val START_OVER = "TvPlaybackFragment.startOver"
        const val SCREEN = "TvPlaybackFragment.analyticsScreen"
    }
}
