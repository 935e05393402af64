package tv.vhx.ui.compose

import androidx.compose.foundation.border
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A border in [color] (white by default) drawn while [isFocused] says the element has focus. */
fun Modifier.focusedBorder(shape: Shape, isFocused: () -> Boolean, width: Dp = 3.dp, color: Color = Color.White): Modifier =
    composed {
        if (isFocused()) border(width, color, shape) else this
    }
