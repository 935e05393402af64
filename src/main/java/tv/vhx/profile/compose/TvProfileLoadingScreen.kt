/*
 * Shows the TV profile-switch screen: a looping Lottie animation with the profile's avatar drawn
 * on top in the middle, both sized from TvProfileDefaults.Loading. Every fill and stroke of the
 * animation is recoloured to the brand focus colour. The whole box carries one spoken description,
 * so accessibility services announce the switch instead of the separate pieces.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import coil3.compose.AsyncImage
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.animateLottieCompositionAsState
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.util.Branded

/** The TV switch screen: the profile's avatar on the looping animation, in TV sizes. */
@Composable
fun TvProfileLoadingScreen(profile: ViewerProfile, modifier: Modifier = Modifier) {
    // The composition is loaded from the app's assets, so the animation appears only once loading
    // has finished.
    val composition by rememberLottieComposition(LottieCompositionSpec.Asset("lottie_user_profile_anim.lottie"))
    // IterateForever means progress never settles; it keeps cycling for as long as this screen is
    // shown.
    val progress by animateLottieCompositionAsState(composition = composition, iterations = LottieConstants.IterateForever)
    // Lottie's colour properties take an ARGB Int, so the resource colour is converted once here.
    val focus = colorResource(Branded.focusColor).toArgb()
    // The "**" key path matches every layer, so all fills and strokes in the animation take the
    // focus colour.
    val colors = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(LottieProperty.COLOR, focus, "**"),
        rememberLottieDynamicProperty(LottieProperty.STROKE_COLOR, focus, "**"),
    )
    // Read here, in composable scope, because stringResource cannot be called inside the
    // non-composable semantics block below.
    val switchingText = stringResource(R.string.profiles_switching_profile_text)
    // Box stacks its children in order, so the avatar added after the animation is drawn over it,
    // and both are centred.
    Box(
        modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).semantics { contentDescription = switchingText },
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize keeps the animation at its set size even under smaller constraints. Passing
        // progress as a lambda lets each frame read it without recomposing this screen.
        LottieAnimation(composition, { progress }, Modifier.requiredSize(TvProfileDefaults.Loading.LottieSize), dynamicProperties = colors)
        // One flat colour serves as both placeholder and error image, so the avatar slot looks the
        // same while loading and when the image cannot be shown.
        val placeholder = ColorPainter(TvProfileDefaults.Loading.AvatarPlaceholder)
        // Crop fills the square before the rounded clip. The image has no description because the
        // enclosing box already announces the switch.
        AsyncImage(
            model = profile.avatarUrl, contentDescription = null, placeholder = placeholder, error = placeholder, contentScale = ContentScale.Crop,
            modifier = Modifier.size(TvProfileDefaults.Loading.AvatarSize).clip(RoundedCornerShape(TvProfileDefaults.Loading.AvatarCorner)),
        )
    }
}
