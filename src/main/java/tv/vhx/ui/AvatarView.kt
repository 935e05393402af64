package tv.vhx.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

/** A round avatar: the person's picture, or their initials on a colour of their own until it loads. */
class AvatarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    private val initials = TextView(context).apply {
        gravity = Gravity.CENTER
        setTextColor(Color.WHITE)
    }
    private val picture = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    init {
        addView(initials, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(picture, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /** "Jane Doe" gives "JD"; the background colour follows the name. */
    fun setInitialsFromString(name: String?) {
        val words = name.orEmpty().trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        initials.text = words.take(2).joinToString("") { it.first().uppercase() }
        initials.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(PALETTE[Math.floorMod(name.orEmpty().hashCode(), PALETTE.size)])
        }
    }

    /** Loads the picture over the initials; a blank address shows the initials only. */
    fun loadAvatarFromUrl(url: String?) {
        if (url.isNullOrBlank()) {
            Glide.with(this).clear(picture)
            picture.setImageDrawable(null)
        } else {
            Glide.with(this).load(url).apply(RequestOptions.circleCropTransform()).into(picture)
        }
    }

    private companion object {
        val PALETTE = intArrayOf(0xFF5C6BC0.toInt(), 0xFF26A69A.toInt(), 0xFFEF5350.toInt(), 0xFFAB47BC.toInt(), 0xFFFFA726.toInt(), 0xFF42A5F5.toInt())
    }
}
