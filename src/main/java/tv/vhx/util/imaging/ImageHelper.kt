/*
 * Wraps Glide requests: the member functions start a load into a view or a custom target, and
 * loadImage clears the view itself when there is no address.
 */
package tv.vhx.util.imaging

import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tv.vhx.VHXApplication

/** Loads pictures from the network into views and targets (Glide). */
object ImageHelper {

    fun load(imageView: ImageView?, url: String?, @DrawableRes placeholder: Int = 0, listener: RequestListener<Drawable>? = null) {
        imageView ?: return
        // A blank url is turned into null, so a blank address is loaded as no address at all.
        var request = Glide.with(imageView).load(url?.takeIf { it.isNotBlank() })
        // 0 means no placeholder; otherwise the same drawable shows while loading and on failure.
        if (placeholder != 0) request = request.placeholder(placeholder).error(placeholder)
        if (listener != null) request = request.listener(listener)
        request.into(imageView)
    }

    /**
     * Uses the application context, so the load is tied to no screen, and returns the target so
     * the caller can clear it later.
     */
    fun <T : Target<Drawable>> load(target: T, url: String?): T =
        Glide.with(VHXApplication.context).load(url?.takeIf { it.isNotBlank() }).into(target)
}

/** Shows the picture at [url]; a blank address clears the view. */
fun ImageView.loadImage(url: String?, @DrawableRes placeholder: Int = 0) {
    if (url.isNullOrBlank()) {
        // Clearing cancels any earlier load, so it cannot replace the placeholder afterwards.
        Glide.with(context.applicationContext).clear(this)
        if (placeholder != 0) setImageResource(placeholder) else setImageDrawable(null)
    } else {
        ImageHelper.load(this, url, placeholder)
    }
}
