/*
 * Adds seek bar helpers: a split-track flag that degrades on old API levels, a one-shot vertical
 * recentering after the first layout, and thumb visibility toggles through drawable alpha.
 */
package tv.vhx.extension

import android.os.Build
import android.view.View
import androidx.appcompat.widget.AppCompatSeekBar

/**
 * Below Lollipop the getter reports false and the setter does nothing.
 */
var AppCompatSeekBar.appCompatSplitTrack: Boolean
    get() {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.splitTrack
        } else {
            false
        }
    }
    set(value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            this.splitTrack = value
        }
    }

fun AppCompatSeekBar.centerAlignSeekBar() {

    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(view: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
            view?.let { unwrappedView ->
                unwrappedView.y = unwrappedView.y - (unwrappedView.height / 2f)
            }
            // Don't need this listener anymore, remove so it doesn't fire
            // when the view receives other layout changes
            removeOnLayoutChangeListener(this)
        }
    })
}

/**
 * Alpha 0 hides the thumb without removing it, and showThumb restores 255. A bar with no thumb
 * drawable is left unchanged.
 */
fun AppCompatSeekBar.hideThumb() {
    val customThumb = this.thumb
    customThumb?.let { unwrappedThumb ->
        unwrappedThumb.alpha = 0
    }
}

fun AppCompatSeekBar.showThumb() {
    val customThumb = this.thumb
    customThumb?.let { unwrappedThumb ->
        unwrappedThumb.alpha = 255
    }
}
