package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/** A TV message over the whole screen: title, message and up to two buttons (confirm, cancel); each button closes it. */
open class TvFullScreenDialog : DialogFragment() {

    protected var title: CharSequence? = null
    protected var message: CharSequence? = null
    @StringRes protected var titleRes = 0
    @StringRes protected var messageRes = 0
    @StringRes protected var bodyRes = 0
    protected val buttons = mutableListOf<Triple<Int, Boolean, () -> Unit>>()
    private var onDismiss: (DialogInterface) -> Unit = {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
    }

    open fun setTitle(@StringRes text: Int): TvFullScreenDialog = apply { titleRes = text }

    fun setupConfirmButton(@StringRes text: Int, action: () -> Unit = {}) = apply { buttons.add(0, Triple(text, true, action)) }

    fun setupCancelButton(@StringRes text: Int, action: () -> Unit = {}) = apply { buttons.add(Triple(text, true, action)) }

    fun setOnDismissListener(listener: (DialogInterface) -> Unit) = apply { onDismiss = listener }

    fun show(manager: FragmentManager) = show(manager, javaClass.name)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_tv_full_screen, container, false).apply {
            fun TextView.show(text: CharSequence?, vararg res: Int) {
                this.text = text ?: res.filter { it != 0 }.joinToString("\n\n") { getString(it) }
                visibility = if (this.text.isNullOrEmpty()) View.GONE else View.VISIBLE
            }
            findViewById<TextView>(R.id.dialog_title).show(title, titleRes)
            findViewById<TextView>(R.id.dialog_message).show(message, messageRes, bodyRes)
            val row = findViewById<LinearLayout>(R.id.dialog_buttons)
            buttons.forEach { (text, dismiss, action) ->
                row.addView(Button(context).apply {
                    setText(text)
                    setOnClickListener { action(); if (dismiss) dismiss() }
                })
            }
            row.getChildAt(0)?.requestFocus()
        }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss.invoke(dialog)
    }

    companion object {
        fun newInstance(title: String, message: String) = TvFullScreenDialog().apply {
            this.title = title
            this.message = message
        }
    }
}
