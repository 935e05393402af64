/*
 * Wraps a single composable row-content lambda once, when the object is initialized, and exposes
 * it as a row-scoped function value for reuse.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ConsentOptOutKt` {
    val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(560548142, false, ConsentOptOutLambda1) as Function3<RowScope, Composer, Int, Unit>
}
