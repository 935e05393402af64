/*
 * Fills an already-subscribed alert dialog whose restore button gets a
 * RedirectToRestoreClickListener built from this object, so the listener can reach its step and
 * message. Cancel only closes the dialog.
 */
package tv.vhx.ui.subscription

import androidx.appcompat.app.AlertDialog
import tv.vhx.R

internal class RestoreRedirectDialog(
    val step: SubscriptionStep<*>,
    val message: String,
) : (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        builder
            .setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(
                R.string.subscription_restore_button,
                RedirectToRestoreClickListener(this)
            )
            .setNegativeButton(R.string.general_cancel_button, null)
    }
}
