/*
 * Builds the sign-up form inside the container that AbstractStepView supplies. It turns a tap on
 * the continue button into an Option passed to onSelectedOption. The checks run in order: email
 * first, then the password only when the brand uses passwords. The first field that fails gets its
 * own hint as the error, and nothing is sent.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.CheckBox
import tv.vhx.R
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.isEmail
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.EMAIL_INPUT
import tv.vhx.ui.subscription.stepviews.PASSWORD_INPUT
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.ui.subscription.stepviews.addStepField
import tv.vhx.util.Branded

/** Sign up on a phone: name, email, password and the marketing opt-in, then create the account. */
class SignUpStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    sealed class Option {
        class CreateAccount(val subscriptionUser: SubscriptionUser) : Option()
        object SignIn : Option()
    }

    /**
     * Set by the host. While it is null, a form that passes the checks is dropped without effect.
     */
    var onSelectedOption: ((Option) -> Unit)? = null

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_sign_up_description_text)
        val name = container.addStepField(R.id.sign_up_name_field, R.string.subscription_name_hint)
        val email = container.addStepField(R.id.sign_up_email_field, R.string.subscription_email_hint, EMAIL_INPUT)
        val password = container.addStepField(R.id.sign_up_password_field, R.string.subscription_password_hint, PASSWORD_INPUT)
        // The opt-in text takes the brand's name as its format argument.
        val optIn = CheckBox(context).apply { text = context.getString(R.string.subscription_sign_up_gdpr_notice_text, Branded.name) }
        container.addView(optIn)
        container.addStepButton(R.id.sign_up_continue_button, context.getString(R.string.subscription_create_account_button)) {
            when {
                !email.text.isEmail() -> email.error = context.getString(R.string.subscription_email_hint)
                // When Branded.hasPassword is false, the password is not checked. An empty
                // password reaches SubscriptionUser as null, a blank name does too, and the name
                // and email are trimmed.
                Branded.hasPassword && !Password.isValidPassword(password.text.toString()) -> password.error = context.getString(R.string.subscription_password_hint)
                else -> onSelectedOption?.invoke(Option.CreateAccount(SubscriptionUser(name.text.toString().trim().ifEmpty { null },
                    email.text.toString().trim(), password.text.toString().ifEmpty { null }, optIn.isChecked)))
            }
        }
    }
}
