/*
 * Keeps two composable row-content lambdas in a singleton, so every composition that reads them
 * shares the same wrapped instances.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$ConsentCustomizeKt` {
    /**
     * The integer is the wrapper's composition key, and false turns off tracking.
     */
    val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-854641735, false, ConsentCustomizeLambda1) as Function3<RowScope, Composer, Int, Unit>

    val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-95485103, false, ConsentCustomizeLambda2) as Function3<RowScope, Composer, Int, Unit>
}
