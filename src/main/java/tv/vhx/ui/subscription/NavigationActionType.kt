/*
 * Commands for moving through subscription steps: forward, back, or finish.
 */
package tv.vhx.ui.subscription

import tv.vhx.ui.subscription.stepviews.AbstractStepView

sealed class NavigationActionType {

    class Next(
        nextStep: SubscriptionStep<out AbstractStepView>,
        val animate: Boolean = true
    ) : NavigationActionType() {
        /**
         * Generics are erased, so this cast is unchecked at runtime. It lets a step of any
         * AbstractStepView subtype be held as the base type; animate defaults to true.
         */
        @Suppress("UNCHECKED_CAST")
        val nextStep: SubscriptionStep<AbstractStepView> = nextStep as SubscriptionStep<AbstractStepView>
    }

    class Back(previousStep: SubscriptionStep<out AbstractStepView>) : NavigationActionType() {
        @Suppress("UNCHECKED_CAST")
        val previousStep: SubscriptionStep<AbstractStepView> = previousStep as SubscriptionStep<AbstractStepView>
    }

    object Finish : NavigationActionType()

}
