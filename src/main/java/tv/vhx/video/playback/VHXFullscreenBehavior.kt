/*
 * Switches the owner activity between fullscreen and normal display by swapping the decor view's
 * system-UI flags and the requested orientation. Nothing happens while ownerActivity is unset or
 * its window is missing. The flags in place when fullscreen is entered are kept, so leaving
 * fullscreen puts them back.
 */
package tv.vhx.video.playback

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.View
import com.valrebex.player.core.FullscreenBehavior

/** Fullscreen on the video page: landscape with the system bars hidden, back to portrait and the owner's bars on exit. */
class VHXFullscreenBehavior(isFullscreen: Boolean) : FullscreenBehavior(isFullscreen) {

    var ownerActivity: Activity? = null

    /**
     * Null until fullscreen is first entered; leaving fullscreen before that falls back to
     * SYSTEM_UI_FLAG_VISIBLE.
     */
    private var previousFlags: Int? = null

    override fun applyFullscreen(fullscreen: Boolean) {
        val activity = ownerActivity ?: return
        val decorView = activity.window?.decorView ?: return
        if (fullscreen) {
            previousFlags = decorView.systemUiVisibility
            decorView.systemUiVisibility = getSystemUiFullscreenFlags(activity)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        } else {
            decorView.systemUiVisibility = previousFlags ?: View.SYSTEM_UI_FLAG_VISIBLE
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    companion object {
        /**
         * The layout flags keep content laid out behind the hidden bars, so it does not jump when
         * they show; immersive-sticky lets a swipe show the bars briefly.
         */
        fun getSystemUiFullscreenFlags(activity: Activity): Int =
            View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
    }
}
