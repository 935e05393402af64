/*
 * An ImageSpan that centres its drawable on the middle of the font's ascent–descent band instead
 * of resting it on the baseline.
 */
package tv.vhx.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan

/** An image span drawn centred on the text line rather than on its baseline. */
class CenteredImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val bounds = drawable.bounds
        fm?.let {
            val font = paint.fontMetricsInt
            // The midpoint of ascent and descent, relative to the baseline. For example, ascent
            // -20 and descent 6 give 6 - 13 = -7.
            val center = font.descent - (font.descent - font.ascent) / 2
            it.ascent = center - bounds.height() / 2
            it.top = it.ascent
            it.descent = center + bounds.height() / 2
            it.bottom = it.descent
        }
        // The width taken is bounds.right, which equals the drawable's width only when its left
        // bound is 0.
        return bounds.right
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val drawable = drawable
        val font = paint.fontMetricsInt
        // Baseline y plus the same midpoint, minus half the drawable's height, gives the top edge
        // at which the drawable's centre sits on that midpoint.
        val translateY = y + (font.descent + font.ascent) / 2 - drawable.bounds.height() / 2
        canvas.save()
        canvas.translate(x, translateY.toFloat())
        drawable.draw(canvas)
        canvas.restore()
    }
}
