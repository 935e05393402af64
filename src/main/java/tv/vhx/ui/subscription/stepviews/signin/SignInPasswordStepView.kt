/*
 * Collects the password for the email stored in preferences and reports the chosen path through
 * onOptionSelected. Only the password option carries data. Outside code can reach the field
 * through passwordField once content exists.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.EditText
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PASSWORD_INPUT
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.ui.subscription.stepviews.addStepField

/** The sign-in step after the email: the password, a magic link instead, or a forgotten password. */
class SignInPasswordStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    sealed class Option {
        class SignInWithPassword(val password: String) : Option()
        object SignInWithMagicLink : Option()
        object ForgotPassword : Option()
    }

    var onOptionSelected: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_sign_in_password_title_text)
        // The email shown is read from preferences once, when the content is built.
        description = VHXApplication.preferences.subscriptionEmail
        val password = container.addStepField(R.id.sign_in_password_field, R.string.subscription_password_hint, PASSWORD_INPUT)
        container.addStepButton(R.id.sign_in_password_button, context.getString(R.string.subscription_sign_in_title_text)) {
            // An empty field sends nothing. The text is not trimmed, so a password of only spaces
            // is still sent.
            password.text.toString().takeIf { it.isNotEmpty() }?.let { onOptionSelected?.invoke(Option.SignInWithPassword(it)) }
        }
        container.addStepButton(R.id.sign_in_magic_link_button, context.getString(R.string.subscription_sign_in_magic_link_button)) {
            onOptionSelected?.invoke(Option.SignInWithMagicLink)
        }
        container.addStepButton(R.id.sign_in_forgot_password_button, context.getString(R.string.subscription_sign_in_forgot_password_button)) {
            onOptionSelected?.invoke(Option.ForgotPassword)
        }
    }

    /**
     * Looks the field up by id on each read and works only after createContentView has added it.
     */
    val passwordField: EditText get() = findViewById(R.id.sign_in_password_field)
}
