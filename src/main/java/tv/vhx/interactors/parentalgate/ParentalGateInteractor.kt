package tv.vhx.interactors.parentalgate

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.access.ParentalGateFragment

/**
 * The parental gate before sign-up and purchase screens (on where the brand asks for it): an action is asked for with
 * [createParentalGateOrDoAction]; the gate screen ([ParentalGateFragment]) asks it and reports the answer through [answer].
 */
object ParentalGateInteractor {
    const val GATE_TAG = "ParentalGateFragment"

    class Question(val eventName: String, val data: Any?)

    class Answer(val eventName: String, val data: Any?, private val correct: Boolean) {
        internal var delivered = false
        /** False once handed to the screens that asked: one that observes later doesn't act on it again. */
        fun isCorrect() = correct && !delivered
    }

    val isParentalGateEnabled: Boolean get() = VHXApplication.context.resources.getBoolean(R.bool.branded_parental_gate_enabled)

    val questionLiveData = MutableLiveData<Question?>()
    private val answers = MutableLiveData<Answer>()
    val answerResultLiveData: LiveData<Answer> get() = answers

    fun answer(question: Question, correct: Boolean) {
        questionLiveData.value = null
        answers.value = Answer(question.eventName, question.data, correct)
        answers.value?.delivered = true
    }

    /** Does [action] at once without a gate; otherwise asks the gate, whose answer comes back as [eventName]. */
    fun createParentalGateOrDoAction(activity: FragmentActivity?, eventName: String, data: Any? = null, action: () -> Unit) {
        if (activity == null) return
        if (!isParentalGateEnabled) return action()
        questionLiveData.value = Question(eventName, data)
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, ParentalGateFragment(), GATE_TAG).addToBackStack(GATE_TAG).commit()
    }

    /** Runs [action] once the gate screen in [fragmentManager] has gone (at once when none is shown). */
    fun executeActionAfterParentalGateIsClosed(fragmentManager: FragmentManager, action: () -> Unit) {
        val gate = fragmentManager.findFragmentByTag(GATE_TAG) ?: return action()
        fragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentDestroyed(fm: FragmentManager, f: Fragment) {
                if (f !== gate) return
                fm.unregisterFragmentLifecycleCallbacks(this)
                action()
            }
        }, false)
    }
}
