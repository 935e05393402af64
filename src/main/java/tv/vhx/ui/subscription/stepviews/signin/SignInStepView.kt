/*
 * Shows an email entry step whose continue button is enabled only while the field holds an email
 * address. createContentView inflates the layout, prefills the field from the stored subscription
 * email and wires the button and field callbacks. A continue tap and the field's editing-done
 * action both go through onButtonPressed. With a valid address it stores the address in the
 * application preferences and then passes it to onDoneWithEmail. Otherwise it asks the field to
 * validate.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor

class SignInStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AbstractStepView(context, attrs, defStyleAttr) {

    var emailField: LineEditText? = null
    var onDoneWithEmail: ((String) -> Unit)? = null

    var continueButton: View? = null

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        continueButton = findViewById<View?>(R.id.signin_continue)?.apply {
            // lastClickTime is captured by the listener, so it persists across taps; e.g. taps at
            // 5000 ms and 5600 ms of elapsed realtime: the second is dropped because 600 < 1000.
            val debounceMillis = TimeUnit.SECONDS.toMillis(1)
            var lastClickTime = 0L
            setOnClickListener {
                // Ignore repeated taps within the debounce interval
                val now = SystemClock.elapsedRealtime()
                if (now - lastClickTime >= debounceMillis) {
                    lastClickTime = now
                    onButtonPressed(this)
                }
            }
        }

        emailField = findViewById<LineEditText?>(R.id.signin_email)?.apply {
            stepRootView?.dismissKeyboardOnTouchFor(listOf(editText))
            editText?.setText(VHXApplication.preferences.subscriptionEmail)
            // Besides reporting whether the text is an email, the validator refreshes the continue
            // button's enabled state as a side effect.
            textValidator = { it.also { updateContinueButtonState() }.isEmail() }
            onTextChangedAction = { updateContinueButtonState() }
            // Finishing editing takes the same path as a continue tap, so an invalid address leads
            // to validate() rather than silently doing nothing; the keyboard is hidden only for a
            // valid address.
            onEditingDoneAction = { text: String, _: LineEditText ->
                if (text.isEmail()) {
                    editText?.hideKeyboard()
                }
                onButtonPressed(continueButton)
            }
            validateWhileEditing = false
        }

        setTitle(R.string.subscription_sign_in_title_text)
        // Sets the initial enabled state from the prefilled email.
        updateContinueButtonState()
    }

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = emailField?.text
    }

    private fun updateContinueButtonState() {
        continueButton?.apply { isEnabled = emailField?.text.isEmail() }
    }

    internal fun onButtonPressed(target: View?) {
        when (target) {
            // A null target also matches here when continueButton is null, since when compares
            // with equality.
            continueButton -> emailField?.let {
                val emailText = it.text
                if (emailText != null && emailText.isEmail()) {
                    saveSubscriptionEmail()
                    onDoneWithEmail?.invoke(emailText)
                } else {
                    it.validate()
                }
            }
        }
    }

}
