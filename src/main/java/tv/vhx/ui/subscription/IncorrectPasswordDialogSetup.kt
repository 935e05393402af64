/*
 * Sets up a full-screen TV dialog reporting a wrong password, whose try-again button runs
 * NoOpAction and so does no extra work.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog

internal object IncorrectPasswordDialogSetup : (TvFullScreenDialog) -> Unit {
    override fun invoke(dialog: TvFullScreenDialog) {
        dialog.setTitle(R.string.subscription_sign_in_incorrect_password_error)
        dialog.setupCancelButton(R.string.general_try_again_button, NoOpAction)
    }
}
