/*
 * Collects the viewer's email as the sign-in step of the subscription flow. The field is prefilled
 * from the stored subscription email. Every edit re-checks it, so the continue button is fully
 * enabled only while the trimmed text is an email. Continuing with a valid email stores it and
 * sends the "AuthGateFragment.registeredEmail" step event; otherwise the field runs its own
 * validation. An optional auto sign-in argument clicks continue once the view is built. A
 * create-account text with a tappable sign-up link is shown only when branding disables sign-up.
 */
package tv.vhx.ui.subscription.stepviews.signin

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyBorderIfNeeded
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.isEmail
import tv.vhx.extension.setFullyEnabled
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.utils.LineEditText
import tv.vhx.ui.subscription.utils.dismissKeyboardOnTouchFor
import tv.vhx.util.Branded

class SignInStepFragment : StepFragment() {

    private var emailField: LineEditText? = null
    private var continueButton: View? = null

    override fun createContentView(container: ViewGroup?) {
        View.inflate(context, R.layout.subscription_signin_layout, container)

        // Taps closer than 1000 ms to the last accepted one are dropped: accepted at 5000 ms, a
        // tap at 5600 ms is ignored and one at 6100 ms goes through.
        continueButton = findViewById<View>(R.id.signin_continue)?.also { button ->
            val interval = TimeUnit.SECONDS.toMillis(1)
            // Ignores repeated taps within the interval
            button.setOnClickListener(object : View.OnClickListener {
                // Starts at 0 so the first tap passes, since elapsedRealtime counts from boot.
                private var lastClickTime = 0L

                override fun onClick(pressedButton: View) {
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastClickTime < interval) {
                        return
                    }
                    lastClickTime = now
                    onButtonPressed(pressedButton)
                }
            })
        }

        continueButton?.let {
            it.applyBorderIfNeeded()
        }

        emailField = (findViewById(R.id.signin_email) as LineEditText?)?.apply {

            contentContainerView?.let {
                it.dismissKeyboardOnTouchFor(listOf(editText))
            }

            // Prefilling lets a returning viewer, or the auto sign-in below, continue with the
            // email saved earlier.
            editText?.setText(VHXApplication.preferences.subscriptionEmail)

            // Besides reporting validity, the validator refreshes the button, which reads the
            // field's current text rather than the text passed in.
            textValidator = { text ->
                updateContinueButtonState()
                text?.trim().isEmail()
            }

            onTextChangedAction = {
                updateContinueButtonState()
            }

            // The keyboard is hidden only for a valid email, but continue is always attempted;
            // calling onButtonPressed directly bypasses the click debounce.
            onEditingDoneAction = { text, _ ->
                if (text.isEmail()) {
                    editText?.hideKeyboard()
                }

                onButtonPressed(continueButton)
            }
        }

        setUpCreateAccountText()

        setTitle(R.string.subscription_sign_in_title_text)

        // Sets the button for the prefilled text before any edit happens.
        updateContinueButtonState()

        // performClick goes through the debounced listener, so with a valid stored email the step
        // advances at once; otherwise the field validates.
        arguments?.let {
            if (it.getBoolean(AUTO_SIGN_IN, false)) {
                continueButton?.performClick()
            }
        }
    }

    /**
     * When disableSignUp is false, or takeIf yields no URL, the text view is hidden.
     */
    private fun setUpCreateAccountText() {
        (findViewById(R.id.signin_create_account) as TextView?)?.let { textView ->
            Branded.externalSignUpUrl.takeIf { Branded.disableSignUp }?.let { signUpUrl ->
                val fullText = getString(R.string.subscription_sign_in_create_account_text, Branded.appNameShort, signUpUrl)
                val spannableString = SpannableString(fullText)

                // The last occurrence of the URL in the formatted string gets the link; if it is
                // absent the text is shown without one.
                val urlStart = fullText.lastIndexOf(signUpUrl)
                if (urlStart >= 0) {
                    spannableString.setSpan(
                        object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                openSignUpUrlInBrowser(signUpUrl)
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                ds.isUnderlineText = true
                            }
                        },
                        urlStart,
                        urlStart + signUpUrl.length,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }

                textView.text = spannableString
                // Without LinkMovementMethod the ClickableSpan would not receive taps.
                textView.movementMethod = LinkMovementMethod.getInstance()

                // mutate() keeps the stroke change from reaching other views that share the same
                // drawable state.
                textView.background?.run {
                    (mutate() as? GradientDrawable)?.setStroke(
                        VHXApplication.res.getDimensionPixelSize(R.dimen.margin_1dp),
                        ContextCompat.getColor(
                            requireContext(),
                            Branded.focusColor
                        )
                    )
                }

                textView.visibility = View.VISIBLE

            } ?: run {
                textView.visibility = View.GONE
            }
        }
    }

    private fun openSignUpUrlInBrowser(signUpUrl: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://$signUpUrl"))
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            VHXApplication.showToast(R.string.subscription_sign_in_recover_password_app_error)
        }
    }


    /**
     * Null when the field is missing; trimming matches what the validator checks.
     */
    private fun getInputtedEmail(): String? = emailField?.text?.trim()

    private fun saveSubscriptionEmail() {
        VHXApplication.preferences.subscriptionEmail = getInputtedEmail()
    }

    private fun updateContinueButtonState() {
        continueButton?.run {
            setFullyEnabled(getInputtedEmail().isEmail())
        }
    }

    /**
     * Only the continue button is handled; any other target is ignored.
     */
    internal fun onButtonPressed(target: View?) {
        when(target) {
            continueButton -> {
                if (getInputtedEmail().isEmail()) {
                    saveSubscriptionEmail()
                    // The email is saved before the event is sent, so the stored preference
                    // already holds it when the event is sent.
                    sendStepEvent("AuthGateFragment.registeredEmail")
                } else {
                    emailField?.validate()
                }
            }
        }
    }

    companion object {
        private const val AUTO_SIGN_IN = "SignInStepFragment.autoSignIn"

        /**
         * The flag is read once, at the end of createContentView.
         */
        fun newInstance(autoSignIn: Boolean): SignInStepFragment {
            return SignInStepFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(AUTO_SIGN_IN, autoSignIn)
                }
            }
        }
    }
}
