package tv.vhx.video

import androidx.transition.AutoTransition
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter

/** Moves between the video page's layouts ([VideoDetailConstraints]); [onEnd] runs once the move is over. */
open class VideoDetailTransition(private val onEnd: (Transition) -> Unit = {}) : AutoTransition() {
    init {
        duration = DURATION
        addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) = onEnd(transition)
        })
    }

    companion object {
        const val DURATION = 250L
    }
}

/** Back to the expanded page; from the dismissed state it comes in faster. */
class ExpandVideoDetailTransition(fromDismissed: Boolean, onEnd: (Transition) -> Unit) : VideoDetailTransition(onEnd) {
    init {
        if (fromDismissed) duration = DURATION / 2
    }
}

class CollapseVideoDetailTransition(onEnd: (Transition) -> Unit) : VideoDetailTransition(onEnd)

class DismissVideoDetailTransition : VideoDetailTransition()
