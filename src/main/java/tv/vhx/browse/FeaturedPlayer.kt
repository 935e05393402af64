/*
 * Renders a featured video from an ExoPlayer `Player` in Compose as a cover-scaled video surface
 * with a subtitle overlay, plus volume and caption buttons and a remaining-time label while
 * playback runs. The public composable connects the player to a stateless private layout by
 * passing in click lambdas that change the player directly. Mute changes from
 * `FeaturedPlayerSession` reach the player through its volume. Everything the overlays display is
 * read from `PlayerState`, so they redraw as that state changes.
 */
package tv.vhx.browse

import android.util.TypedValue
import android.view.TextureView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.SubtitleView
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import tv.vhx.FeaturedPlayerSession
import tv.vhx.R
import tv.vhx.ui.AppTheme
import tv.vhx.util.TimecodeFormatter

/**
 * Public entry point; `state` defaults to one remembered for this player, so callers only pass a
 * state when they need to share or observe it.
 */
@Composable
fun FeaturedPlayer(
    player: Player,
    modifier: Modifier = Modifier,
    state: PlayerState = rememberPlayerState(player)
) {
    val uiState = state
    // Keyed on `player`, so collection restarts if a different player is passed in; every emitted
    // mute flag overwrites the player volume with 0 or 1.
    LaunchedEffect(player) {
        FeaturedPlayerSession.muted.collectLatest { muted ->
            player.volume = if (muted) 0.0f else 1.0f
        }
    }
    // The volume toggle compares against exactly 0: a volume of 0.5 becomes 0, and only 0 becomes
    // 1. The captions toggle disables the text track type when a text track is currently selected
    // and re-enables it otherwise.
    FeaturedPlayer(
        playerState = uiState,
        content = { SurfaceAndSubtitles(player, uiState) },
        onVolumeClick = { player.volume = if (player.volume == 0.0f) 1.0f else 0.0f },
        onCaptionsClick = {
            val captionsAreEnabled = player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT)
            player.trackSelectionParameters =
                player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, captionsAreEnabled)
                    .build()
        },
        modifier = modifier
    )
}

@Composable
private fun FeaturedPlayer(
    playerState: PlayerState,
    content: @Composable () -> Unit,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // `content` is drawn first so the overlays below stack on top of the video.
    Box(modifier = modifier) {
        content()

        // The buttons and time code exist only while playing; leaving composition on exit also
        // discards their remembered state.
        AnimatedVisibility(
            visible = playerState.isPlaying,
            enter = fadeIn(),
            exit = fadeOut()
        ) {
            Box(modifier = Modifier.fillMaxSize().padding(12.dp)) {
                ActionButtons(playerState = playerState, onVolumeClick = onVolumeClick, onCaptionsClick = onCaptionsClick)
                TimeCode(playerState = playerState)
            }
        }
    }
}

@Composable
private fun SurfaceAndSubtitles(
    player: Player,
    playerState: PlayerState,
    subtitleTextSizeSp: Float = 18f
) {
    BoxWithConstraints {
        // Scale the video so it covers the whole box while preserving its aspect ratio;
        // the overflowing side is cropped.
        val playerContentAspectRatio = maxWidth / maxHeight
        // Worked example: in a 400x300 dp box (ratio 1.33) with 16:9 content (1.78), 1.33 is not
        // greater than 1.78, so the height is filled. The video becomes about 533x300 dp,
        // overflowing the width.
        val (width, height) =
            if (playerContentAspectRatio > playerState.contentAspectRatio) {
                // Fill the width
                Pair(maxWidth, maxWidth / playerState.contentAspectRatio)
            } else {
                // Fill the height
                Pair(maxHeight * playerState.contentAspectRatio, maxHeight)
            }

        // `requiredSize` lets the view exceed the box constraints computed above. `update`
        // attaches the player's video output to the `TextureView` on each recomposition, and reset
        // or release detach it so the player stops rendering into a discarded view.
        AndroidView(
            ::TextureView,
            modifier = Modifier.requiredSize(width, height),
            update = player::setVideoTextureView,
            onReset = player::clearVideoTextureView,
            onRelease = player::clearVideoTextureView,
        )

        // Styling is applied once in the factory, while `update` pushes the current cues on every
        // recomposition that reads `playerState.cues`.
        AndroidView(
            factory = {
                SubtitleView(it).apply {
                    setUserDefaultStyle()
                    setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, subtitleTextSizeSp)
                }
            },
            modifier = Modifier
                .padding(horizontal = 54.dp, vertical = 24.dp)
                .align(Alignment.BottomCenter),
            update = {
                it.setCues(playerState.cues.cues)
            },
            onReset = {
                // Render nothing
                it.setCues(emptyList())
            },
            onRelease = {
                // Render nothing
                it.setCues(emptyList())
            }
        )
    }
}

/**
 * Unpacks `PlayerState` so the button layout depends only on three flags.
 */
@Composable
private fun BoxScope.ActionButtons(
    playerState: PlayerState,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    ActionButtons(
        muted = playerState.muted,
        hasTextTracks = playerState.hasTextTracks,
        subtitleSelected = playerState.subtitleSelected,
        onVolumeClick = onVolumeClick,
        onCaptionsClick = onCaptionsClick,
        modifier = modifier
    )
}

@Composable
private fun BoxScope.ActionButtons(
    muted: Boolean,
    hasTextTracks: Boolean,
    subtitleSelected: Boolean,
    onVolumeClick: () -> Unit,
    onCaptionsClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The buttons start with a translucent background that fades out after a delay;
    // clicking a button shows it again.
    var showButtonsBackground by remember { mutableStateOf(true) }
    // Runs once per entry into composition; because the buttons sit inside `AnimatedVisibility`,
    // each time playback resumes the background shows again for two seconds.
    LaunchedEffect(key1 = Unit) {
        delay(2000L)
        showButtonsBackground = false
    }
    // Trace of a click: the flag becomes true, and the colour animates to half-transparent black
    // with no delay. `finishedListener` then sets the flag to false, which starts a transparent
    // fade after a 2000 ms delay.
    val buttonsBackgroundColor by animateColorAsState(
        targetValue = if (showButtonsBackground) Color.Black.copy(alpha = .5f) else Color.Transparent,
        animationSpec = tween(
            delayMillis = if (showButtonsBackground) 0 else 2000
        ),
        finishedListener = {
            // Hide the background again once the animation has finished
            showButtonsBackground = false
        }
    )

    Column(
        modifier = modifier.align(Alignment.TopEnd),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        IconButton(
            onClick = {
                onVolumeClick()
                showButtonsBackground = true
            },
            colors = IconButtonDefaults.iconButtonColors(containerColor = buttonsBackgroundColor)
        ) {
            // Crossfade is keyed by the drawable id, so it animates only when the mute flag flips.
            Crossfade(
                targetState = if (muted) R.drawable.ic_volume_off else R.drawable.ic_volume_on,
                label = "VolumeIconCrossFade",
                content = { iconRes -> Icon(painter = painterResource(id = iconRes), contentDescription = "") }
            )
        }
        // The captions button appears only when the media has text tracks, so the toggle never
        // acts on media without them.
        if (hasTextTracks) {
            IconButton(
                onClick = {
                    onCaptionsClick()
                    showButtonsBackground = true
                },
                colors = IconButtonDefaults.iconButtonColors(containerColor = buttonsBackgroundColor)
            ) {
                Crossfade(
                    targetState = if (subtitleSelected) R.drawable.ic_captions_on else R.drawable.ic_captions_off,
                    label = "CaptionsIconCrossFade",
                    content = { iconRes -> Icon(painter = painterResource(id = iconRes), contentDescription = "") }
                )
            }
        }
    }
}

@Composable
private fun BoxScope.TimeCode(playerState: PlayerState, modifier: Modifier = Modifier) {
    // Reformatted on each recomposition that sees a new `remainingTime`.
    val timeCode = TimecodeFormatter.format(playerState.remainingTime, false)
    Text(
        text = timeCode,
        modifier = modifier
            .align(Alignment.BottomEnd)
            .background(color = Color.Black.copy(alpha = .5f), shape = MaterialTheme.shapes.extraSmall)
            .padding(horizontal = 4.dp),
        color = Color.White,
        textAlign = TextAlign.Center
    )
}

/**
 * Previews only a themed black box; no player is created here.
 */
@Preview
@Composable
fun Preview() {
    AppTheme {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black))
    }
}
