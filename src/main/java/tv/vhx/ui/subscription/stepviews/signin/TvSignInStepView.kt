/*
 * Collects email and password on TV and reports them through onContinueButtonPressed, or hands off
 * to the code screen through onSignInWithActivationLinkPressed. showErrorDialog ends loading and
 * shows a full-screen dialog whose buttons the caller adds.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.isEmail
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.EMAIL_INPUT
import tv.vhx.ui.subscription.stepviews.PASSWORD_INPUT
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.ui.subscription.stepviews.addStepField

/** TV sign-in with email and password; the activation link (code) option goes back to the code screen. */
class TvSignInStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    var onSignInWithActivationLinkPressed: (() -> Unit)? = null
    var onContinueButtonPressed: ((String, String) -> Unit)? = null
    var subscriptionManager: SubscriptionManager? = null

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_sign_in_tv_email_password_title_text)
        val email = container.addStepField(R.id.tv_sign_in_email_field, R.string.subscription_email_hint, EMAIL_INPUT)
        val password = container.addStepField(R.id.tv_sign_in_password_field, R.string.subscription_password_hint, PASSWORD_INPUT)
        container.addStepButton(R.id.tv_sign_in_continue_button, context.getString(R.string.subscription_continue_button)) {
            // Sends only when the email passes isEmail and the password is non-empty. The email is
            // trimmed; the password is sent exactly as typed.
            if (email.text.isEmail() && password.text.isNotEmpty()) onContinueButtonPressed?.invoke(email.text.toString().trim(), password.text.toString())
        }
        // The button reuses the first activation step's description as its label.
        container.addStepButton(R.id.tv_sign_in_activation_link_button, context.getString(R.string.subscription_sign_in_activation_step_1_description_text)) {
            onSignInWithActivationLinkPressed?.invoke()
        }
    }

    /** Tells the user that sign-in failed: a wrong password ([unauthorized]) or no account; [setup] adds the dialog's buttons. */
    fun showErrorDialog(unauthorized: Boolean, setup: (TvFullScreenDialog) -> Unit) {
        // Loading is hidden first, so the view does not stay in loading even when the context is
        // not a TvHomeActivity and no dialog appears.
        hideLoading()
        val activity = context as? TvHomeActivity ?: return
        val title = if (unauthorized) R.string.subscription_sign_in_incorrect_password_error else R.string.subscription_sign_in_no_account_error
        // setup receives the dialog before show, so any buttons it adds are present when the
        // dialog opens.
        TvFullScreenDialog().setTitle(title).also(setup).show(activity.supportFragmentManager)
    }
}
