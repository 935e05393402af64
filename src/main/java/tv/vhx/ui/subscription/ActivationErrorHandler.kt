/*
 * Handles a failed TV activation by hiding the owner's loading state, showing a full-screen dialog
 * whose message depends on network access, and clearing the stored private OAuth token.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.ConnectivityHelper

class ActivationErrorHandler(internal val owner: SubscriptionStep.TvSignIn) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        owner.view?.hideLoading()

        // With network access the failure is shown as a connection issue; without it, as a
        // no-connection error.
        val errorMessageResource = if (ConnectivityHelper.hasNetworkAccess) R.string.general_errors_connection_issue_message_error else R.string.general_no_connection_error

        owner.tvFragmentManager?.let {
            TvFullScreenDialog().setTitle(errorMessageResource).setupCancelButton(R.string.general_ok_button, ActivationErrorConfirm(this, errorMessageResource)).show(it)
        }

        VHXApplication.preferences.privateOAuthToken = null
    }
}
