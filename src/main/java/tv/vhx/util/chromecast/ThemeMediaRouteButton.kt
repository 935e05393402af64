// Stand-in for the Chromecast cast button (Google Cast's media route button, a device this build has none of): a plain
// image button that takes the tint the screen gives it.
package tv.vhx.util.chromecast

import android.content.Context
import androidx.appcompat.widget.AppCompatImageButton

class ThemeMediaRouteButton(context: Context) : AppCompatImageButton(context) {
    fun setTintColor(color: Int) = setColorFilter(color)
}
