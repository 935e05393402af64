package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.URLSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.core.graphics.ColorUtils
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/** Runs the action on click and keeps the view disabled for the given time to ignore repeated clicks. */
fun View.onClick(delayMillis: Long = 500L, action: () -> Unit) {
    setOnClickListener {
        isEnabled = false
        postDelayed({ isEnabled = true }, delayMillis)
        action()
    }
}

/** Changes the given margins and keeps the others. */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
        params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
        layoutParams = params
    }
}

// region View helpers used across the screens

/** Finds the child view on first use. */
fun <T : View> View.lazyBind(@IdRes id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

fun ViewGroup.inflate(@LayoutRes layout: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layout, this, attachToRoot)

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
    clearFocus()
}

fun View.fadeIn(duration: Long = 250L, onEndAction: () -> Unit = {}) {
    if (visibility != View.VISIBLE) alpha = 0f
    visibility = View.VISIBLE
    animate().alpha(1f).setDuration(duration).withEndAction(onEndAction).start()
}

fun View.fadeOut(duration: Long = 250L, onEndAction: () -> Unit = {}) {
    animate().alpha(0f).setDuration(duration).withEndAction {
        visibility = View.GONE
        alpha = 1f
        onEndAction()
    }.start()
}

/** Changes the given paddings (start/end aware) and keeps the others. */
fun View.setPadding(start: Int = paddingStart, top: Int = paddingTop, end: Int = paddingEnd, bottom: Int = paddingBottom) =
    setPaddingRelative(start, top, end, bottom)

/** A solid background in the given colour with corners of the given radius (dp). */
fun View.setRoundedCorners(radiusDp: Float, @ColorInt color: Int) {
    background = GradientDrawable().apply {
        cornerRadius = radiusDp * resources.displayMetrics.density
        setColor(color)
    }
}

/** In landscape the header sits on a side panel: its top corners are rounded there, square otherwise. */
fun View.roundHeaderCornersOnLandscape() {
    val landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val radius = resources.getDimension(R.dimen.header_corner_radius)
    outlineProvider = if (landscape) object : ViewOutlineProvider() {
        override fun getOutline(view: View, outline: Outline) =
            outline.setRoundRect(0, 0, view.width, view.height + radius.toInt(), radius)
    } else ViewOutlineProvider.BACKGROUND
    clipToOutline = landscape
}

fun View.onLongClick(action: () -> Boolean) = setOnLongClickListener { action() }

/** Enables or disables the view, its clicks and focus, and dims it while disabled. */
fun View.setFullyEnabled(enabled: Boolean) {
    isEnabled = enabled
    isClickable = enabled
    isFocusable = enabled
    alpha = if (enabled) 1f else 0.5f
}

/** Outlines a button whose colour is too close to the screen background to stand out. */
fun View.applyBorderIfNeeded() {
    val drawable = background?.mutate() ?: return
    val buttonColor = when (drawable) {
        is GradientDrawable -> drawable.color?.defaultColor
        is ColorDrawable -> drawable.color
        else -> null
    } ?: return
    val appBackground = ThemeManager.getAttributeColor(context, R.attr.appBackground)
    if (ColorUtils.calculateContrast(ColorUtils.setAlphaComponent(buttonColor, 255), ColorUtils.setAlphaComponent(appBackground, 255)) >= 1.5) return
    val stroke = resources.getDimensionPixelSize(R.dimen.margin_1dp)
    background = (drawable as? GradientDrawable ?: GradientDrawable().apply { setColor(buttonColor) })
        .apply { setStroke(stroke, ThemeManager.getTextColor(appBackground)) }
}

/** Lets the view reach under the status bar, padding its content below it. */
fun View.extendBehindStatusBar() {
    val top = paddingTop
    val height = layoutParams?.height ?: 0
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val statusBar = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        view.updatePadding(top = top + statusBar)
        if (height > 0) view.layoutParams = view.layoutParams.also { it.height = height + statusBar }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

/** Scales the image to fill the view's width and keeps its top edge in place. */
fun ImageView.scaleTopCenter() {
    scaleType = ImageView.ScaleType.MATRIX
    addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        val image = drawable ?: return@addOnLayoutChangeListener
        if (image.intrinsicWidth <= 0 || image.intrinsicHeight <= 0) return@addOnLayoutChangeListener
        val scale = maxOf(width.toFloat() / image.intrinsicWidth, height.toFloat() / image.intrinsicHeight)
        imageMatrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate((width - image.intrinsicWidth * scale) / 2f, 0f)
        }
    }
    requestLayout()
}

/** Makes the first occurrence of [text] in the view's text a link to [url]. */
fun TextView.linkify(text: String, url: String?) {
    if (url.isNullOrEmpty()) return
    val current = this.text?.toString() ?: return
    val start = current.indexOf(text).takeIf { it >= 0 } ?: return
    val spannable = (this.text as? Spannable) ?: SpannableString(this.text)
    spannable.setSpan(URLSpan(url), start, start + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    setText(spannable, TextView.BufferType.SPANNABLE)
}

fun TextView.addOnTextChangedListener(onTextChanged: (text: CharSequence?, start: Int, before: Int, count: Int) -> Unit): TextWatcher =
    object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = onTextChanged(s, start, before, count)
        override fun afterTextChanged(s: Editable?) = Unit
    }.also { addTextChangedListener(it) }

/** The activity this context belongs to, looking through context wrappers. */
val Context.asActivity: Activity?
    get() {
        var context: Context? = this
        while (context is android.content.ContextWrapper) {
            if (context is Activity) return context
            context = context.baseContext
        }
        return null
    }

// endregion
