package tv.vhx.profile.compose

import androidx.compose.runtime.Composable

/**
 * Shared composable lambdas used by the TV PIN unlock screen.
 */
object ComposableSingletons_TvProfileUnlockPinScreenKt {
/**
 * Kept as object properties so each lambda is a single instance, reused on every recomposition.
 */
internal val lambda_1: @Composable () -> Unit = { tvProfileUnlockPinLambda1() }

internal val lambda_2: @Composable () -> Unit = { tvProfileUnlockPinLambda2() }

internal val lambda_3: @Composable () -> Unit = { tvProfileUnlockPinLambda3() }

}
