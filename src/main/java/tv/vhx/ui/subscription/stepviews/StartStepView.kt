/*
 * Shows the four welcome options and reports taps as Option values through onSelectedOption.
 * Browse visibility is set from outside through isBrowseOptionVisible. Sign-up visibility is
 * recomputed by updateSubscribeButton from brand settings and login state. Both read buttons that
 * createContentView adds, so they work only after content exists.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.util.Branded

/** The welcome gate: sign up, sign in, browse without an account, restore a store purchase. */
class StartStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    enum class Option { SIGN_UP, BROWSE, SIGN_IN, RESTORE }

    var onSelectedOption: ((Option) -> Unit)? = null

    /**
     * Holds no field: it reads and writes the browse button's visibility directly.
     */
    var isBrowseOptionVisible: Boolean
        get() = findViewById<View>(R.id.start_browse_button).visibility == View.VISIBLE
        set(value) {
            findViewById<View>(R.id.start_browse_button).visibility = if (value) View.VISIBLE else View.GONE
        }

    override fun createContentView(container: ViewGroup) {
        title = context.getString(R.string.subscription_start_title_text, Branded.name)
        container.addStepButton(R.id.start_sign_up_button, context.getString(R.string.subscription_start_sign_up_button)) { onSelectedOption?.invoke(Option.SIGN_UP) }
        container.addStepButton(R.id.start_sign_in_button, context.getString(R.string.subscription_start_sign_in_button)) { onSelectedOption?.invoke(Option.SIGN_IN) }
        container.addStepButton(R.id.start_browse_button, context.getString(R.string.subscription_start_browse_button)) { onSelectedOption?.invoke(Option.BROWSE) }
        container.addStepButton(R.id.start_restore_button, context.getString(R.string.subscription_restore_button)) { onSelectedOption?.invoke(Option.RESTORE) }
        // Runs once here so the first layout already hides sign up when needed. Later login
        // changes need another call, which the subscriptions-available action makes.
        updateSubscribeButton()
    }

    /** Sign up is offered unless the brand only signs in, or the user is already signed in. */
    fun updateSubscribeButton() {
        // A brand with signInOnly, or a signed-in user, leaves the button hidden. For example, a
        // signed-in user of a brand that allows sign up still sees no sign-up button.
        val visible = !Branded.signInOnly && !VHXApplication.preferences.isLoggedIn
        findViewById<View>(R.id.start_sign_up_button).visibility = if (visible) View.VISIBLE else View.GONE
    }
}
