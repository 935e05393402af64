/*
 * Sets up the TV dialog shown for an unregistered email. It has a try-again confirm button, plus a
 * create-account button unless the brand is sign-in only.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.Branded

internal class SignInEmailPasswordDialogSetup(
    val step: SubscriptionStep.SignInEmailPassword,
) : (TvFullScreenDialog) -> Unit {
    override fun invoke(dialog: TvFullScreenDialog) {
        dialog.setTitle(R.string.subscription_email_not_registered_error)
        dialog.setupConfirmButton(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button)

        if (!Branded.signInOnly) {
            // CreateAccountAction is given this object so it can reach the step it advances from.
            dialog.setupCancelButton(R.string.subscription_create_account_button, CreateAccountAction(this))
        }
    }
}
