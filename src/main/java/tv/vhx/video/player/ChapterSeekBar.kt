package tv.vhx.video.player

import android.content.Context
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SliderState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import com.valrebex.player.core.VimeoVideoPlayer
import tv.vhx.ui.AppTheme

/**
 * The chapter slider ([SegmentedTrackSlider]) over [durationMillis]: [state] follows playback, letting go of it seeks [player].
 * [onHeld] is told whether a finger presses or drags it, as playback must leave [state] alone meanwhile.
 */
@OptIn(ExperimentalMaterial3Api::class)
fun chapterSeekBar(context: Context, player: VimeoVideoPlayer, state: SliderState, chapters: List<Chapter>, durationMillis: Long, onHeld: (Boolean) -> Unit) =
    ComposeView(context).apply {
        setContent {
            val interactions = remember { MutableInteractionSource() }
            val pressed by interactions.collectIsPressedAsState()
            val dragged by interactions.collectIsDraggedAsState()
            val held = pressed || dragged
            val wasHeld = remember { booleanArrayOf(false) }
            SideEffect {
                onHeld(held)
                // After a tap the slider holds the tapped value only once it is no longer pressed, so seek then.
                if (wasHeld[0] && !held) player.seekTo((state.value * player.duration).toLong())
                wasHeld[0] = held
            }
            AppTheme { SegmentedTrackSlider(state, chapters, durationMillis, 4.dp, interactionSource = interactions) }
        }
    }
