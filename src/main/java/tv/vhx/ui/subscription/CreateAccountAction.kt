/*
 * Moves the sign-in step forward to account creation, choosing the next step by install source.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication

internal class CreateAccountAction(
    private val listener: SignInEmailPasswordDialogSetup,
) : () -> Unit {
    override fun invoke() {
        // Amazon installs go straight to a SignUp step; other installs go to Plans; both are given
        // the current step.
        val next = if(VHXApplication.wasInstalledFromAmazon) {
            SubscriptionStep.SignUp(listener.step.subscriptionManager, null, listener.step)
        } else {
            SubscriptionStep.Plans(listener.step.subscriptionManager, listener.step)
        }

        listener.step.goNext(next)
    }
}
