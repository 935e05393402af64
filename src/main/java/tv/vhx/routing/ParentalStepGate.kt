/*
 * Shows a parental gate as a step in the step flow: two random factors from 6 to 9 are shown, and
 * the typed product is checked. A wrong or non-numeric answer shows a toast and draws a new pair.
 * A right answer answers the interactor's pending question with true and sends the "allSet" step
 * event. The TV subclass replaces the text field with three shuffled answer buttons.
 */
package tv.vhx.routing

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import kotlin.random.Random
import tv.vhx.R
import tv.vhx.api.analytics.Screen
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.ui.subscription.stepviews.StepFragment
import tv.vhx.ui.subscription.stepviews.addStepButton
import tv.vhx.ui.subscription.stepviews.addStepField
import tv.vhx.util.ToastHelper

/** The parental gate's step: a product an adult can work out; a right answer passes the gate, a wrong one asks another. */
open class ParentalStepGate : StepFragment() {
    override val screen get() = Screen.PARENTAL_GATE
    /**
     * Current factors, set by newQuestion; product is always derived from them, so it stays in
     * step with the question shown.
     */
    protected var first = 0
    protected var second = 0
    protected val product get() = first * second

    override fun createContentView(container: ViewGroup?) {
        // The answer is read and trimmed before the field is cleared. Empty or non-numeric text
        // becomes null, which never equals the product.
        val field = container?.addStepField(R.id.parental_gate_answer, R.string.parental_gate_answer_hint, InputType.TYPE_CLASS_NUMBER)
        container?.addStepButton(R.id.parental_gate_submit, getString(R.string.subscription_continue_button)) {
            onAnswer(field?.text?.toString()?.trim()?.toIntOrNull())
            field?.text?.clear()
        }
        // The first question is drawn only after the field and button exist.
        newQuestion()
    }

    protected open fun newQuestion() {
        // nextInt's upper bound is exclusive, so each factor is 6 to 9. For example, 7 and 8 give
        // 56.
        first = Random.nextInt(6, 10)
        second = Random.nextInt(6, 10)
        setTitle(R.string.parental_gate_title)
        description = getString(R.string.parental_gate_question, first, second)
    }

    protected fun onAnswer(answer: Int?) {
        if (answer != product) {
            ToastHelper.showToast(context, R.string.parental_gate_wrong_answer)
            return newQuestion()
        }
        // Only a pending question, if there is one, is answered as passed.
        ParentalGateInteractor.questionLiveData.value?.let { ParentalGateInteractor.answer(it, true) }
        sendStepEvent("GateFragment.allSet")
    }
}

/** On a TV the answer is picked from buttons, as a remote has no keyboard. */
class TVParentalStepGate : ParentalStepGate() {
    override fun createContentView(container: ViewGroup?) = newQuestion()

    override fun newQuestion() {
        super.newQuestion()
        // Old buttons are removed so each question shows exactly three choices.
        contentView?.removeAllViews()
        // With factors 7 and 8 the choices are 56, 63 and 48. Both factors are positive, so the
        // two wrong choices always differ from the product and from each other.
        listOf(product, product + first, product - second).shuffled().forEach { choice ->
            contentView?.addStepButton(View.generateViewId(), choice.toString()) { onAnswer(choice) }
        }
    }
}
