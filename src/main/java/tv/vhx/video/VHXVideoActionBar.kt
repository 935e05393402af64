/*
 * Lays out a minimize button at the left and a My List button at the right, and sends the results
 * of taps to one callback. setVideo stores the video and sets the My List button's selected state
 * from the list manager. A tap on that button toggles membership, or reports Forbidden when the
 * viewer may not use it.
 */
package tv.vhx.video

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.ImageButton
import android.widget.LinearLayout
import tv.vhx.R
import tv.vhx.VHXApplication
import io.reactivex.android.schedulers.AndroidSchedulers
import tv.vhx.api.analytics.Screen
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext
import tv.vhx.api.models.video.Video
import tv.vhx.permission.PermissionManager

/** The bar over the video page: minimize, and My List for the video shown (signed-in viewers only). */
class VHXVideoActionBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    /**
     * Events sent to the callback; Forbidden names the feature that was refused.
     */
    sealed class Action {
        object MinimizeButtonPressed : Action()
        object DialogDismiss : Action()
        class Forbidden(val target: Target) : Action() {
            enum class Target { WATCH_LIST, DOWNLOAD }
        }
    }

    private var callback: ((Action) -> Unit)? = null
    private var video: Video? = null

    private val minimize = button(R.drawable.ic_drop_down_caret_light) { callback?.invoke(Action.MinimizeButtonPressed) }
    private val watchlist = button(R.drawable.ic_add) {
        // Runs only for a signed-in viewer with permission for the current video; otherwise the
        // caller receives Forbidden(WATCH_LIST).
        if (VHXApplication.preferences.isLoggedIn && PermissionManager.hasPermission(video)) performWatchlistAction()
        else callback?.invoke(Action.Forbidden(Action.Forbidden.Target.WATCH_LIST))
    }

    init {
        gravity = Gravity.CENTER_VERTICAL
        addView(minimize)
        // A zero-size child with weight 1 takes the spare width and pushes the My List button to
        // the right end.
        addView(LinearLayout(context), LayoutParams(0, 0, 1f))
        addView(watchlist)
    }

    private fun button(icon: Int, onClick: () -> Unit) = ImageButton(context).apply {
        setImageResource(icon)
        // 0 is a fully transparent colour, which replaces the default button background.
        setBackgroundColor(0)
        setOnClickListener { onClick() }
    }

    fun setActionCallback(callback: (Action) -> Unit) { this.callback = callback }

    fun setVideo(video: Video) {
        this.video = video
        // The selected state mirrors whether the video is on My List; without a list manager it
        // stays as it was.
        UserController.myListManager?.isOnMyList(video)?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ watchlist.isSelected = it }, Throwable::printStackTrace)
    }

    /**
     * INVISIBLE rather than GONE, so the button keeps its space.
     */
    fun setMinimizeButtonVisible(visible: Boolean) { minimize.visibility = if (visible) VISIBLE else INVISIBLE }

    /**
     * Stays GONE while no video is set, so calling this before setVideo leaves the button hidden
     * until it is called again.
     */
    fun setActionButtonsVisible(visible: Boolean) { watchlist.visibility = if (visible && video != null) VISIBLE else GONE }

    /** Adds the video to My List, or removes it when it is there. */
    fun performWatchlistAction() {
        val video = video ?: return
        val manager = UserController.myListManager ?: return
        // The state at tap time decides between add and remove, and the button flips only when the
        // request succeeds.
        val onList = watchlist.isSelected
        (if (onList) manager.removeFromWatchlist(ItemContext(video), Screen.VIDEO) else manager.addToWatchlist(ItemContext(video), Screen.VIDEO))
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ watchlist.isSelected = !onList }, Throwable::printStackTrace)
    }

    /** Offline downloads come with their own issue: asking for one does nothing here yet. */
    fun performDownloadAction() = Unit
}
