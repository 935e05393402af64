package tv.vhx.util

import android.content.Context
import android.util.TypedValue

object SizeHelper {

    /** Density-independent pixels to pixels. */
    fun getPixels(context: Context, dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics).toInt()

    /** The screen's shorter side, in pixels. */
    fun getSmallerScreenDimension(context: Context): Int =
        context.resources.displayMetrics.let { minOf(it.widthPixels, it.heightPixels) }
}
