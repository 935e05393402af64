package tv.vhx.video.playback

import android.content.Context
import android.view.ViewGroup
import tv.vhx.api.models.video.Video

/**
 * Owns the one player of the phone app (kept by the home screen so it outlives a video page's views) and the
 * up-next list handed to a cast session.
 */
class VHXPlayerService(private val context: Context) {

    val castPlaylist: MutableList<Video> = mutableListOf()

    var currentPlayer: VHXVideoPlayer? = null
        private set

    /** The player for [trackInfo], shown in [container]; the current one when it already holds that video. */
    fun preparePlayer(container: ViewGroup, trackInfo: TrackInfo): VHXVideoPlayer {
        val player = currentPlayer?.takeIf { it.trackInfo.trackID == trackInfo.trackID } ?: run {
            destroyPlayer()
            VHXVideoPlayer(context.applicationContext).also { currentPlayer = it }
        }
        player.trackInfo = trackInfo
        if (player.playerView.parent != container) {
            (player.playerView.parent as? ViewGroup)?.removeView(player.playerView)
            container.addView(player.playerView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
        return player
    }

    fun destroyPlayer() {
        currentPlayer?.release()
        currentPlayer = null
    }
}
