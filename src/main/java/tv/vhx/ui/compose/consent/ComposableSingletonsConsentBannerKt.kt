/*
 * Holds three composable row-content lambdas as object-level values, each wrapped once with a
 * fixed key, so callers reuse the same instance across recompositions.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The unchecked casts narrow each returned lambda wrapper to the row-scoped three-argument
 * function type.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ConsentBannerKt` {
    val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-561856912, false, ConsentBannerLambda1) as Function3<RowScope, Composer, Int, Unit>

    val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1388959993, false, ConsentBannerLambda2) as Function3<RowScope, Composer, Int, Unit>

    val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(1305490416, false, ConsentBannerLambda3) as Function3<RowScope, Composer, Int, Unit>
}
