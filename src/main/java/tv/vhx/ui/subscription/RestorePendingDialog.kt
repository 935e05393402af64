/*
 * Fills an alert dialog that tells the user they are already subscribed, showing the given
 * message. OK finishes the subscription with the given purchase; Cancel only closes the dialog.
 */
package tv.vhx.ui.subscription

import androidx.appcompat.app.AlertDialog
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.PurchaseData

internal class RestorePendingDialog(
    val step: SubscriptionStep<*>,
    val message: String,
    val purchaseData: PurchaseData,
) : (AlertDialog.Builder) -> Unit {
    override fun invoke(builder: AlertDialog.Builder) {
        builder
            .setTitle(R.string.subscription_sign_up_dialog_already_subscribed_title_error)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.general_ok_button) { _, _ ->
                val userEmail = VHXApplication.preferences.userEmail
                // The user is built from the email saved in the app preferences when OK is tapped,
                // not when the dialog is built.
                val user = SubscriptionUser(email = userEmail)
                val subscriptionManager = step.subscriptionManager
                // Passes the current step as the previous step, along with the purchase given to
                // this dialog.
                step.goNext(SubscriptionStep.FinishSubscription(subscriptionManager, step, user, purchaseData))
            }
            .setNegativeButton(R.string.general_cancel_button, null)
    }
}
