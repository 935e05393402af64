/*
 * Shows the wait for a mailed sign-in link and reports both buttons through onSelectedOption. The
 * description follows both targetEmail and state. Setting state also enables or disables the
 * resend button, which createContentView must already have added.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.addStepButton

/** Waiting for the user to follow the sign-in link mailed to [targetEmail]; the mail can be sent again. */
class SignInMagicLinkStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    enum class State { WAITING_EMAIL, SENDING_EMAIL }

    enum class Option { OPEN_EMAIL_APP, RESEND_EMAIL }

    var onSelectedOption: ((Option) -> Unit)? = null

    /**
     * This always writes the waiting description, even while state is SENDING_EMAIL, until state
     * is set again.
     */
    var targetEmail: String? = null
        set(value) {
            field = value
            description = context.getString(R.string.subscription_sign_in_magic_link_description_text, value.orEmpty())
        }

    var state: State = State.WAITING_EMAIL
        set(value) {
            field = value
            // Resend is enabled only while waiting, so a second send cannot be tapped while one is
            // in progress.
            findViewById<View>(R.id.magic_link_resend_button).isEnabled = value == State.WAITING_EMAIL
            // Returning to WAITING_EMAIL rebuilds the description from the current targetEmail,
            // using an empty string when it is null.
            description = if (value == State.SENDING_EMAIL) context.getString(R.string.subscription_sign_in_magic_link_sending_text)
            else context.getString(R.string.subscription_sign_in_magic_link_description_text, targetEmail.orEmpty())
        }

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_sign_in_magic_link_title_text)
        container.addStepButton(R.id.magic_link_open_email_button, context.getString(R.string.subscription_sign_in_magic_link_open_email_button)) {
            onSelectedOption?.invoke(Option.OPEN_EMAIL_APP)
        }
        container.addStepButton(R.id.magic_link_resend_button, context.getString(R.string.subscription_sign_in_magic_link_resend_button)) {
            onSelectedOption?.invoke(Option.RESEND_EMAIL)
        }
    }
}
