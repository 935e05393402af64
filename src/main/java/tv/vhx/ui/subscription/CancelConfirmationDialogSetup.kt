/*
 * Configures an AlertDialog.Builder to ask whether to leave sign-in, running the supplied action
 * only from the positive button; cancelling or pressing back closes the dialog without calling it.
 */
package tv.vhx.ui.subscription

import android.content.DialogInterface

import androidx.appcompat.app.AlertDialog

import tv.vhx.R

internal class CancelConfirmationDialogSetup(
    private val action: () -> Unit,
) : (AlertDialog.Builder) -> Unit {
    override fun invoke(
        builder: AlertDialog.Builder,
    ) {
        builder.setTitle(R.string.subscription_sign_in_dialog_leave_title_text)
            .setMessage(R.string.subscription_sign_in_dialog_leave_message_text)
            .setPositiveButton(R.string.subscription_sign_in_dialog_leave_button, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    // Runs the caller's action; the negative button has a null listener, so it
                    // only dismisses.
                    action()
                }
            })
            .setCancelable(true)
            .setNegativeButton(R.string.general_cancel_button, null)
    }
}
