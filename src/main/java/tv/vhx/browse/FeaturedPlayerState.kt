/*
 * Supports the featured previews. It creates an ExoPlayer that starts muted when the session asks,
 * resolves a video id into a playable MediaItem, and mirrors the player into Compose state.
 * PlayerState listens to the player and copies its playing state, aspect ratio, volume, text
 * tracks and cues into snapshot state. rememberPlayerState keeps it registered for as long as the
 * composition holds that player and, while it plays, refreshes the remaining time every half
 * second. OnFinishedRequestListener reports the end of an image load, whether it succeeded or
 * failed.
 */
package tv.vhx.browse

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.Tracks
import com.google.android.exoplayer2.text.CueGroup
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.video.VideoSize
import kotlinx.coroutines.delay
import kotlinx.coroutines.reactive.awaitFirst
import tv.vhx.FeaturedPlayerSession
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy
import tv.vhx.interactors.brand.BrandInteractor

/** The player of a featured preview: muted unless the user unmuted previews. */
fun FeaturedPlayerFactory(context: Context): ExoPlayer = ExoPlayer.Builder(context).build().apply {
    // Only the session's muted flag at build time is applied here.
    volume = if (FeaturedPlayerSession.muted.value) 0f else 1f
}

/** The view a featured preview plays in. */
class FeaturedPlayerView(context: Context) : PlayerView(context)

/** The preview video's stream, as the player takes it. */
suspend fun Long.toMediaItem(): MediaItem {
    /**
     * Fetches the video with the REMOTE fetch strategy and waits for the first emission.
     */
    val video = BrandInteractor.siteApiClient.video(this).get(FetchPriorityStrategy.REMOTE).awaitFirst()
    /**
     * A progressive file is preferred, then the video's main file; when neither exists the item
     * gets a null URI.
     */
    val file = video.embedded.files.firstOrNull { it.method == "progressive" } ?: video.file
    /**
     * The media id is the video id as text.
     */
    return MediaItem.Builder().setMediaId(toString()).setUri(file?.url).setMimeType(file?.mimeType).build()
}

/** What a player shows, as Compose state. */
@Stable
class PlayerState(private val player: Player) : Player.Listener {
    var isPlaying by mutableStateOf(player.isPlaying)
        private set
    /**
     * Stays 16:9 until the first video size with a nonzero height arrives.
     */
    var contentAspectRatio by mutableFloatStateOf(16f / 9f)
        private set
    var muted by mutableStateOf(player.volume == 0f)
        private set
    var hasTextTracks by mutableStateOf(false)
        private set
    var subtitleSelected by mutableStateOf(false)
        private set
    var cues by mutableStateOf(CueGroup.EMPTY_TIME_ZERO)
        private set
    var remainingTime by mutableLongStateOf(0L)
        private set

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        this.isPlaying = isPlaying
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Width times pixel ratio over height: 1440 × 1.0 / 1080 gives 1.33; a zero height is
        // skipped so nothing is divided by zero.
        if (videoSize.height > 0) contentAspectRatio = videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height
    }

    override fun onVolumeChanged(volume: Float) {
        muted = volume == 0f
    }

    override fun onTracksChanged(tracks: Tracks) {
        hasTextTracks = tracks.containsType(C.TRACK_TYPE_TEXT)
        subtitleSelected = tracks.isTypeSelected(C.TRACK_TYPE_TEXT)
    }

    override fun onCues(cueGroup: CueGroup) {
        cues = cueGroup
    }

    internal fun updateRemainingTime() {
        // Clamped at zero, since ExoPlayer reports an unknown duration as a negative constant and
        // the position may pass the duration.
        remainingTime = (player.duration - player.currentPosition).coerceAtLeast(0)
    }
}

@Composable
fun rememberPlayerState(player: Player): PlayerState {
    // Keyed on the player, so a new player gets a new state object.
    val state = remember(player) { PlayerState(player) }
    // The listener is removed when the player changes or leaves the composition, so an old state
    // stops receiving events.
    DisposableEffect(player) {
        player.addListener(state)
        onDispose { player.removeListener(state) }
    }
    // Restarts when isPlaying changes: the loop runs only while playing, and a pause ends it until
    // playback resumes.
    LaunchedEffect(player, state.isPlaying) {
        while (state.isPlaying) {
            state.updateRemainingTime()
            delay(500)
        }
    }
    return state
}

/** Calls [onFinished] with the requested model once an image request ends, loaded or failed. */
class OnFinishedRequestListener(private val onFinished: (Any?) -> Unit) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        onFinished(model)
        // Returning false lets Glide go on to update the target as usual.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        onFinished(model)
        return false
    }
}
