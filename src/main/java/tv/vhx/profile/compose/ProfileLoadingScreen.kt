/*
 * Shows a full-screen loading view while a viewer profile is being switched. A looping Lottie
 * animation is recolored with one brand color and drawn centered, with the profile's rounded
 * avatar layered on top. The container exposes the switching text as a polite live region for
 * screen readers. In tooling previews, resource and network lookups are replaced with fixed colors
 * and a plain placeholder.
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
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
import tv.vhx.ui.AppTheme
import tv.vhx.util.Branded

/**
 * Applied with requiredSize, so the animation stays 480dp even when the screen is smaller, and the
 * centering Box lets it overflow evenly on each side.
 */
private val AnimationSize = 480.dp
private val AvatarSize = 98.dp
private val AvatarCorner = RoundedCornerShape(24.dp)

@Composable
fun ProfileLoadingScreen(profile: ViewerProfile, modifier: Modifier = Modifier) {
    // The composition is loaded from the app's assets, and progress keeps looping for as long as
    // this composable stays in composition.
    val composition by rememberLottieComposition(
        LottieCompositionSpec.Asset("lottie_user_profile_anim.lottie"),
    )
    val progress by animateLottieCompositionAsState(
        composition = composition,
        iterations = LottieConstants.IterateForever,
    )
    // True only under tooling such as the @Preview below, where resource lookups and image loading
    // are skipped.
    val inPreview = LocalInspectionMode.current
    // The whole animation is recolored to the build's focus color; previews
    // skip `colorResource` and use a fixed color instead.
    val brandYellow = if (inPreview) Color.Red.toArgb() else colorResource(Branded.focusColor).toArgb()
    // The "**" keypath matches every layer, so both fill and stroke colors across the whole
    // animation take the brand color.
    val brandYellowProperties = rememberLottieDynamicProperties(
        rememberLottieDynamicProperty(LottieProperty.COLOR, brandYellow, "**"),
        rememberLottieDynamicProperty(LottieProperty.STROKE_COLOR, brandYellow, "**"),
    )
    // Resolved here because stringResource is composable and cannot be called inside the
    // non-composable semantics lambda.
    val switchingText = stringResource(R.string.profiles_switching_profile_text)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .semantics(mergeDescendants = false) {
                contentDescription = switchingText
                liveRegion = LiveRegionMode.Polite
            },
        contentAlignment = Alignment.Center,
    ) {
        LottieAnimation(
            composition = composition,
            progress = { progress },
            modifier = Modifier.requiredSize(AnimationSize),
            dynamicProperties = brandYellowProperties,
        )

        // Drawn after the animation, so the avatar sits centered on top of it.
        if (inPreview) {
            // Previews show a plain placeholder instead of loading the avatar.
            Box(
                Modifier
                    .size(AvatarSize)
                    .clip(AvatarCorner)
                    .background(profileColors().badgeBackground),
            )
        } else {
            // The placeholder and error painters share the badge background, so a loading avatar
            // and a failed one look the same. The description is null because the container
            // already announces the screen.
            AsyncImage(
                model = profile.avatarUrl,
                contentDescription = null,
                modifier = Modifier
                    .size(AvatarSize)
                    .clip(AvatarCorner),
                placeholder = ColorPainter(profileColors().badgeBackground),
                error = ColorPainter(profileColors().badgeBackground),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

/**
 * Previews a profile with a null avatarUrl.
 */
@Preview
@Composable
private fun ProfileLoadingScreenPreview() {
    AppTheme(true) {
        ProfileLoadingScreen(profile = ViewerProfile(id = "preview", name = "Preview", avatarUrl = null))
    }
}
