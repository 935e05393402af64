/*
 * Shows the plan choices of the subscription gate and reports every tap through onSelectedOption
 * as an Option. createContentView adds all buttons, with monthly and yearly hidden and unlabeled.
 * Setting plans later looks those two buttons up by id and shows each one only when the store list
 * holds the brand's matching id, so plans depends on content having been built first.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.inapp.Subscription
import tv.vhx.util.Branded

/** The plans the store offers (monthly, yearly, or a free account), restore, terms and contact. */
class PlansStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AbstractStepView(context, attrs) {

    /**
     * Monthly and Yearly carry the brand's configured ids, not ids read from the store list.
     */
    sealed class Option {
        object FreeAccount : Option()
        class Monthly(val subscriptionId: String) : Option()
        class Yearly(val subscriptionId: String) : Option()
        object ShowTermsAndPrivacy : Option()
        object Contact : Option()
        object Restore : Option()
        object RenewSubscription : Option()
    }

    /**
     * Until a listener is set, taps do nothing.
     */
    var onSelectedOption: ((Option) -> Unit)? = null

    /** The store's subscriptions: each of the brand's plans shows with its price. */
    var plans: List<Subscription> = emptyList()
        set(value) {
            field = value
            // A brand id missing from the list keeps its button hidden. For example, a list
            // holding only the yearly id shows just the yearly button, labeled with its price.
            showPlan(R.id.plans_monthly_button, R.string.subscription_plans_monthly_button, value.firstOrNull { it.id == Branded.monthlySubscriptionId })
            showPlan(R.id.plans_yearly_button, R.string.subscription_plans_yearly_button, value.firstOrNull { it.id == Branded.yearlySubscriptionId })
        }

    override fun createContentView(container: ViewGroup) {
        setTitle(R.string.subscription_plans_title_text)
        val amazon = VHXApplication.wasInstalledFromAmazon
        // Starts hidden with empty text until plans supplies a matching subscription.
        container.addStepButton(R.id.plans_monthly_button, "") { onSelectedOption?.invoke(Option.Monthly(Branded.monthlySubscriptionId)) }.visibility = View.GONE
        container.addStepButton(R.id.plans_yearly_button, "") { onSelectedOption?.invoke(Option.Yearly(Branded.yearlySubscriptionId)) }.visibility = View.GONE
        // Renew reuses the sign-up label and shows only on installs from Amazon.
        container.addStepButton(R.id.plans_renew_button, context.getString(R.string.subscription_start_sign_up_button)) { onSelectedOption?.invoke(Option.RenewSubscription) }
            .visibility = if (amazon) View.VISIBLE else View.GONE
        // Shown only when Branded.isAvod() is true.
        container.addStepButton(R.id.plans_free_button, context.getString(R.string.subscription_plans_free_button)) { onSelectedOption?.invoke(Option.FreeAccount) }
            .visibility = if (Branded.isAvod()) View.VISIBLE else View.GONE
        container.addStepButton(R.id.plans_restore_button, context.getString(R.string.subscription_restore_button)) { onSelectedOption?.invoke(Option.Restore) }
        container.addStepButton(R.id.plans_terms_button, context.getString(R.string.general_terms_of_service_text)) { onSelectedOption?.invoke(Option.ShowTermsAndPrivacy) }
        // The contact label is a format string filled with the support text.
        container.addStepButton(R.id.plans_contact_button, context.getString(R.string.subscription_plans_help_notice_text, context.getString(R.string.general_contact_support_text))) {
            onSelectedOption?.invoke(Option.Contact)
        }
    }

    private fun showPlan(id: Int, label: Int, subscription: Subscription?) {
        findViewById<Button>(id).apply {
            // A null subscription clears the label as well as hiding the button.
            text = subscription?.let { context.getString(label, it.price) }
            visibility = if (subscription != null) View.VISIBLE else View.GONE
        }
    }
}
