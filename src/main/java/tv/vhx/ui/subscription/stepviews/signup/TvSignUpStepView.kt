/*
 * Shows the TV sign-up step, where the user enters an email, an optional password and a marketing
 * opt-in, and either creates an account or is sent to sign in. createContentView inflates the
 * layout, fills the lateinit view fields, and starts a reactive check that enables Continue only
 * for valid input. Pressing Continue saves the email to preferences, sends analytics events and
 * passes a CreateAccount option to onSelectedOption. The mode field records which layout is on
 * screen, so onBackPressed can undo the recognized-email layout or a pending purchase.
 */
package tv.vhx.ui.subscription.stepviews.signup

import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.jakewharton.rxbinding2.widget.RxTextView
import com.jakewharton.rxbinding2.widget.TextViewTextChangeEvent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.Password
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.addOnTextChangedListener
import tv.vhx.extension.isEmail
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.TvIasActionView
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded

class TvSignUpStepView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AbstractStepView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Default wait used by requestFocusWithDelay before moving focus after an editor action.
         */
        const val KEYBOARD_DISMISS_DELAY = 150L
        /**
         * How long each validation result is held back before it changes the Continue button.
         */
        const val FIRE_TV_INITIALIZATION_DELAY = 400L

        // Mode constants
        const val EMAIL_PASSWORD_FIELDS = 0
        const val EMAIL_RECOGNIZED = 1
        /**
         * Handled by onBackPressed, which resets the mode to EMAIL_PASSWORD_FIELDS and hides the
         * loading view.
         */
        const val WAITING_PURCHASE = 2
    }

    init {
        // Replaces the inherited loading delay with 500 ms for this step.
        loadingDelay = 500L
    }

    var subscription: Subscription? = null

    // Mode: EMAIL_PASSWORD_FIELDS, EMAIL_RECOGNIZED or WAITING_PURCHASE
    private var mode: Int = EMAIL_PASSWORD_FIELDS
    
    /**
     * Holds the validation subscription so onDetachedFromWindow can dispose it.
     */
    private var disposable: Disposable? = null
    
    /**
     * All these views are assigned in createContentView, so any method that reads them before that
     * call throws UninitializedPropertyAccessException.
     */
    private lateinit var emailActionView: TvIasActionView
    private lateinit var passwordActionView: TvIasActionView
    private lateinit var continueActionView: TvIasActionView
    private lateinit var textViewTermsAndPrivacy: TextView
    private lateinit var marketOptInActionView: TvIasActionView

    /**
     * Receives CreateAccount from Continue and SignIn from the recognized-email layout; when it is
     * null, clicks only run their other side effects.
     */
    var onSelectedOption: ((SignUpStepView.Option) -> Unit)? = null

    val email: String
        get() = emailActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()

    val password: String
        get() = passwordActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()

    override fun createContentView(container: ViewGroup) {
        View.inflate(context, R.layout.tv_subscription_new_account, container)

        emailActionView = findViewById(R.id.new_account_email_field)
        passwordActionView = findViewById(R.id.new_account_password_field)
        continueActionView = findViewById(R.id.new_account_continue_button)
        marketOptInActionView = findViewById(R.id.new_account_marketing_opt_in)

        val gdprOptInText = String.format(
            context.getString(R.string.subscription_sign_up_gdpr_notice_text), Branded.name
        )
        marketOptInActionView.setTitle(gdprOptInText)

        // Initialize email field
        val emailEditText = emailActionView.findViewById<AppCompatEditText>(R.id.input)
        // Prefills the field with the email that the Continue handler last saved.
        emailEditText.setText(VHXApplication.preferences.subscriptionEmail)
        emailEditText.setOnEditorActionListener { _, _, _ ->
            // Move on to the next field once the keyboard has been dismissed
            val nextView = if (Branded.hasPassword) passwordActionView else continueActionView
            nextView.requestFocusWithDelay()
            // Returning true consumes the editor action, so the focus change is left to the
            // delayed request.
            true
        }
        emailEditText.addOnTextChangedListener { text, _, _, _ ->
            text?.let {
                if (it.contains(" ")) {
                    emailEditText.setText(it.toString().filterNot { char -> char.isWhitespace() })
                    emailEditText.setSelection(emailEditText.length())
                }
            }
        }

        if (Branded.hasPassword) {
            val passwordEditText = passwordActionView.findViewById<AppCompatEditText>(R.id.input)
            passwordEditText.setOnEditorActionListener { _, _, _ ->
                continueActionView.requestFocusWithDelay()
                true
            }
        } else {
            // No password field so change next focus
            emailActionView.nextFocusDownId = continueActionView.id
            marketOptInActionView.nextFocusUpId = emailActionView.id
        }

        textViewTermsAndPrivacy = findViewById(R.id.new_account_tos_text)

        // Disable Continue until valid input fields
        continueActionView.isEnabled = false
        // Continue stays out of focus order and disabled until the validation stream emits true.
        continueActionView.isFocusable = false
        val emailFieldTextObservable = RxTextView.textChangeEvents(emailEditText)
        val passwordFieldTextObservable = RxTextView.textChangeEvents(passwordActionView.findViewById<AppCompatEditText>(R.id.input))
        disposable = Observable.combineLatest<TextViewTextChangeEvent,
                TextViewTextChangeEvent, Boolean>(
                emailFieldTextObservable,
                passwordFieldTextObservable,
                BiFunction { emailEvent, passwordEvent ->
                    emailEvent.text().toString().isEmail()
                            && (!Branded.hasPassword || Password.isValidPassword(passwordEvent.text().toString()))
                })
                .delay(FIRE_TV_INITIALIZATION_DELAY, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            // Errors are ignored
                        },
                        onNext = {
                            continueActionView.isEnabled = it
                            continueActionView.isFocusable = it
                        }
                )

        val marginTop = resources.getDimension(R.dimen.margin_16dp)
        continueActionView.setOnFocusChangeListener { view, hasFocus ->
            // Keep the focused button and the margin around it on screen
            if (hasFocus) {
                // The rectangle reaches past the bottom of the button by the margin in whole
                // pixels; for example, a 16dp margin at density 2 adds 32 px of visible space
                // below it.
                view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height + marginTop.toInt()))
            }
        }

        continueActionView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                // The email is saved before the option is sent, so it prefills the field the next
                // time this view is built.
                VHXApplication.preferences.subscriptionEmail = emailActionView.findViewById<AppCompatEditText>(R.id.input).text.toString()
                AnalyticsClient.sendEvent(AnalyticsClient.Event.COMMUNICATIONS_CONFIRMATION_VIEW)
                // The confirmation event is always sent; the opt-out event is sent only when the
                // checkbox is unchecked.
                val gdprConsent = marketOptInActionView.isChecked
                if (!gdprConsent) {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.COMMUNICATIONS_CONFIRMATION_OPT_OUT)
                }
                onSelectedOption?.invoke(SignUpStepView.Option.CreateAccount(
                    SubscriptionUser(
                        null,
                        email,
                        password,
                        gdprConsent
                    )))
            }
        })

        // Sets the starting mode and texts. It has to run after the view fields above are
        // assigned.
        setupEmailPasswordFieldsView()

        textViewTermsAndPrivacy.text = getSpannableTermsAndPrivacyString()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Disposing stops delayed validation results from changing views after the step has left
        // the window.
        disposable?.dispose()
    }

    private fun View.requestFocusWithDelay(delay: Long = KEYBOARD_DISMISS_DELAY) {
        // Posted on the target view, so the focus request runs on the UI thread after the wait.
        postDelayed({ requestFocus() }, delay)
    }

    fun setupEmailPasswordFieldsView() {
        mode = EMAIL_PASSWORD_FIELDS

        setTitle(R.string.subscription_sign_up_title_tv_text)
        description = context.getString(R.string.subscription_sign_up_description_text)

        continueActionView.visibility = View.VISIBLE
        textViewTermsAndPrivacy.visibility = View.VISIBLE
        // This has no effect while Continue is not focusable, which is the case until validation
        // first emits true.
        continueActionView.requestFocus()

        emailActionView.setEditable(true)
        passwordActionView.setEditable(true)
        // INVISIBLE keeps the row's layout space, so the other rows do not shift.
        passwordActionView.visibility =
                if (!Branded.hasPassword) View.INVISIBLE
                else View.VISIBLE
    }

    /**
     * Turns the email and password rows into two read-only buttons: sign in, or try again with
     * another email.
     */
    fun setupEmailRecognizedView() {
        mode = EMAIL_RECOGNIZED

        setTitle(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text)
        description = VHXApplication.preferences.subscriptionEmail
        textViewTermsAndPrivacy.visibility = View.INVISIBLE

        passwordActionView.setEditable(false)
        passwordActionView.visibility = View.VISIBLE
        emailActionView.setEditable(false)

        continueActionView.visibility = View.INVISIBLE

        emailActionView.setEditable(false)
        emailActionView.setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_log_in_tv_button))
        emailActionView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                onSelectedOption?.invoke(SignUpStepView.Option.SignIn)
            }
        })

        passwordActionView.setEditable(false)
        passwordActionView.setTitle(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_try_again_tv_button))
        // Clears the saved email and both inputs, then onBackPressed, still in EMAIL_RECOGNIZED
        // mode, restores the field layout.
        passwordActionView.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                VHXApplication.preferences.subscriptionEmail = null
                emailActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
                passwordActionView.findViewById<AppCompatEditText>(R.id.input).text?.clear()
                onBackPressed()
            }
        })
    }

    /**
     * Builds the notice by putting the three labels into the combined format, then that result
     * into the outer format, and bolds each label in white. indexOf finds only the first match, so
     * each label has to appear in the final text; otherwise the start index is -1 and setSpan
     * throws. For example, a label found at index 30 with length 16 is styled from 30 to 46.
     */
    private fun getSpannableTermsAndPrivacyString(): SpannableString {
        val termsAndPrivacyStringFormat = context.getString(R.string.subscription_terms_and_privacy_notice_text)
        val terms = context.getString(R.string.general_cookie_policy_text)
        val service = context.getString(R.string.general_terms_of_service_text)
        val privacy = context.getString(R.string.general_privacy_policy_text)
        val allTermsFormat = context.getString(R.string.subscription_all_terms_text)
        val allTerms = String.format(allTermsFormat, service, terms, privacy)
        val termsAndPrivacyString = String.format(termsAndPrivacyStringFormat, allTerms)

        val termsAndPrivacySpannableString = SpannableString(termsAndPrivacyString)
        val boldColor = VHXApplication.getColor(R.color.white)

        val serviceIndexStart = termsAndPrivacyString.indexOf(service)
        val serviceIndexEnd = serviceIndexStart + (service as String).length
        // Flag 0 is passed as the span flags for each span.
        termsAndPrivacySpannableString.setSpan(ForegroundColorSpan(boldColor), serviceIndexStart, serviceIndexEnd, 0)
        termsAndPrivacySpannableString.setSpan(StyleSpan(Typeface.BOLD), serviceIndexStart, serviceIndexEnd, 0)

        val boldTermsIndexStart = termsAndPrivacyString.indexOf(terms)
        val boldTermsIndexEnd = boldTermsIndexStart + (terms as String).length
        termsAndPrivacySpannableString.setSpan(ForegroundColorSpan(boldColor), boldTermsIndexStart, boldTermsIndexEnd, 0)
        termsAndPrivacySpannableString.setSpan(StyleSpan(Typeface.BOLD), boldTermsIndexStart, boldTermsIndexEnd, 0)

        val privacyIndexStart = termsAndPrivacyString.indexOf(privacy)
        val privacyIndexEnd = privacyIndexStart + (privacy as String).length
        termsAndPrivacySpannableString.setSpan(ForegroundColorSpan(boldColor), privacyIndexStart, privacyIndexEnd, 0)
        termsAndPrivacySpannableString.setSpan(StyleSpan(Typeface.BOLD), privacyIndexStart, privacyIndexEnd, 0)

        return termsAndPrivacySpannableString
    }

    /**
     * Returns true when this view handled the back press and false so the caller can handle it.
     */
    fun onBackPressed(): Boolean {
        return when (mode) {
            EMAIL_RECOGNIZED -> {
                // The setup runs inside the inherited updateActionButtons block, and focus is
                // moved back to Continue afterwards.
                updateActionButtons {
                    setupEmailPasswordFieldsView()
                    continueActionView.requestFocus()
                }
                true
            }
            WAITING_PURCHASE -> {
                mode = EMAIL_PASSWORD_FIELDS
                // hideLoading is posted to the UI handler instead of being called directly.
                VHXApplication.uiHandler.post {
                    hideLoading()
                }
                true
            }
            else -> false
        }
    }
}
