/*
 * Stores two composable lambdas that take no row receiver, typed as functions of the composer and
 * an integer, and creates them once when the object is first accessed.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$TvConsentDialogKt` {
    val lambda_1: Function2<Composer, Int, Unit> = composableLambdaInstance(-1139464865, false, TvConsentDialogLambda1) as Function2<Composer, Int, Unit>

    val lambda_2: Function2<Composer, Int, Unit> = composableLambdaInstance(1244830734, false, TvConsentDialogLambda2) as Function2<Composer, Int, Unit>
}
