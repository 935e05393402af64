package tv.vhx.video

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.Transition
import tv.vhx.R

/**
 * The layouts of the video page: expanded (player on top, details under it), collapsed (a mini player bar at the
 * bottom), dismissed (hidden, the metadata search behind shows) and full screen (the player only).
 */
class VideoDetailConstraints(private val container: ConstraintLayout, private val modalWidth: Int?) {

    enum class State { EXPANDED, COLLAPSED, DISMISSED, FULL_SCREEN }

    var state: State = State.EXPANDED
        private set

    /** [transition] is the one the caller began on [container]; the constraints are applied in it. */
    fun applyConstraints(state: State, transition: Transition? = null) {
        this.state = state
        val set = ConstraintSet().apply { clone(container) }
        val player = R.id.video_player_container
        val details = listOf(R.id.video_info_container, R.id.outer_seek_bar, R.id.video_top_bar)
        set.clear(player)
        set.connect(player, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
        set.connect(player, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
        set.connect(player, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
        set.constrainWidth(player, ConstraintSet.MATCH_CONSTRAINT)
        when (state) {
            State.EXPANDED -> {
                set.constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
                set.setDimensionRatio(player, "16:9")
            }
            State.FULL_SCREEN -> {
                set.connect(player, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                set.constrainHeight(player, ConstraintSet.MATCH_CONSTRAINT)
            }
            State.COLLAPSED, State.DISMISSED -> set.constrainHeight(player, 0)
        }
        details.forEach { set.setVisibility(it, if (state == State.EXPANDED) View.VISIBLE else View.GONE) }
        // The comment box shows with the comments tab (VideoPagerAdapter), which sets it again when the details show.
        if (state != State.EXPANDED) set.setVisibility(R.id.comment_box, View.GONE)
        set.setVisibility(R.id.collapsed_info_container, if (state == State.COLLAPSED) View.VISIBLE else View.GONE)
        set.setVisibility(player, if (state == State.EXPANDED || state == State.FULL_SCREEN) View.VISIBLE else View.INVISIBLE)
        set.applyTo(container)
    }
}
