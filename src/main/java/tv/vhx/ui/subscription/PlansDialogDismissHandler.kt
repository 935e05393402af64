/*
 * When the plans dialog is dismissed, returns to the step before plans; with no previous step,
 * dismissal does nothing.
 */
package tv.vhx.ui.subscription

import android.content.DialogInterface

internal class PlansDialogDismissHandler(
    private val listener: PlansPrepareViewListener
) : (DialogInterface) -> Unit {
    override fun invoke(dialog: DialogInterface) {
        listener.plans.previousStep?.let { listener.plans.goBack(it) }
    }
}
