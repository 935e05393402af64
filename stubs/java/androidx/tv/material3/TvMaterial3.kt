// Stands in for androidx.tv:tv-material (androidx.tv.material3), which no registry serves: Button, Card, Surface,
// Text and MaterialTheme handed on to Compose material3 and foundation. A focused Button or Card (focus read from
// its interaction source) takes its focused container and content colours, its focused border and its focused scale.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme as Material3Theme

/**
 * The colour scheme, shapes and typography are read from Compose material3's theme here.
 * tv-material keeps its own ColorScheme type and theme values, set through its own MaterialTheme
 * composable, which this object does not provide.
 */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = Material3Theme.colorScheme
    val shapes: Shapes
        @Composable @ReadOnlyComposable get() = Material3Theme.shapes
    val typography: Typography
        @Composable @ReadOnlyComposable get() = Material3Theme.typography
}

/**
 * Only a stroke is kept here, whereas tv-material's Border also carries an inset and a shape.
 */
@Immutable
class Border(val border: BorderStroke)

@Immutable
class ClickableSurfaceColors(val containerColor: Color, val contentColor: Color, val focusedContainerColor: Color, val focusedContentColor: Color)

@Immutable
class ClickableSurfaceScale(val scale: Float, val focusedScale: Float)

@Immutable
class ClickableSurfaceBorder(val border: Border?, val focusedBorder: Border?)

object ButtonDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContainerColor: Color = MaterialTheme.colorScheme.onSurface,
        focusedContentColor: Color = MaterialTheme.colorScheme.surface,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun shape(shape: Shape = CircleShape): Shape = shape

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)

    fun border(border: Border? = null, focusedBorder: Border? = border) = ClickableSurfaceBorder(border, focusedBorder)
}

object CardDefaults {
    @Composable
    fun colors(
        containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
        contentColor: Color = MaterialTheme.colorScheme.onSurfaceVariant,
        focusedContainerColor: Color = containerColor,
        focusedContentColor: Color = contentColor,
    ) = ClickableSurfaceColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    @Composable
    @ReadOnlyComposable
    fun shape(shape: Shape = MaterialTheme.shapes.medium): Shape = shape

    fun scale(scale: Float = 1f, focusedScale: Float = 1.1f) = ClickableSurfaceScale(scale, focusedScale)

    fun border(border: Border? = null, focusedBorder: Border? = border) = ClickableSurfaceBorder(border, focusedBorder)
}

@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = ButtonDefaults.shape(),
    colors: ClickableSurfaceColors = ButtonDefaults.colors(),
    scale: ClickableSurfaceScale = ButtonDefaults.scale(),
    border: ClickableSurfaceBorder = ButtonDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable RowScope.() -> Unit,
) = ClickableSurface(onClick, modifier, shape, colors, scale, border, interactionSource) {
    Row(
        Modifier.padding(PaddingValues(horizontal = 16.dp, vertical = 10.dp)),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = CardDefaults.shape(),
    colors: ClickableSurfaceColors = CardDefaults.colors(),
    scale: ClickableSurfaceScale = CardDefaults.scale(),
    border: ClickableSurfaceBorder = CardDefaults.border(),
    interactionSource: MutableInteractionSource? = null,
    content: @Composable ColumnScope.() -> Unit,
) = ClickableSurface(onClick, modifier, shape, colors, scale, border, interactionSource) { Column(content = content) }

/**
 * Only focus changes the look here. tv-material's clickable surfaces also take pressed and
 * disabled colours, scales and borders, and draw a glow; none of these exist in this version.
 */
@Composable
private fun ClickableSurface(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    colors: ClickableSurfaceColors,
    scale: ClickableSurfaceScale,
    border: ClickableSurfaceBorder,
    interactionSource: MutableInteractionSource?,
    content: @Composable () -> Unit,
) {
    val source = interactionSource ?: remember { MutableInteractionSource() }
    val focused by source.collectIsFocusedAsState()
    val currentScale by animateFloatAsState(if (focused) scale.focusedScale else scale.scale, label = "tvSurfaceScale")
    androidx.compose.material3.Surface(
        onClick = onClick,
        modifier = modifier.graphicsLayer {
            scaleX = currentScale
            scaleY = currentScale
        },
        shape = shape,
        color = if (focused) colors.focusedContainerColor else colors.containerColor,
        contentColor = if (focused) colors.focusedContentColor else colors.contentColor,
        border = (if (focused) border.focusedBorder else border.border)?.border,
        interactionSource = source,
        content = content,
    )
}

/**
 * The fill is always the theme's surface colour, and the function takes no shape, colours, border
 * or elevation, whereas tv-material's Surface accepts each of them.
 */
@Composable
fun Surface(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    androidx.compose.material3.Surface(
        modifier = modifier,
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.onSurface,
    ) { Box(content = content) }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    maxLines: Int = Int.MAX_VALUE,
    style: TextStyle = LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    textAlign = textAlign,
    overflow = overflow,
    maxLines = maxLines,
    style = style,
)
