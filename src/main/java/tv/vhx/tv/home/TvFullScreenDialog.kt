/*
 * Shows a full-screen message with a title, a message and buttons, all built in code. The title
 * and message can come from string arguments set in newInstance, which survive recreation. A title
 * resource set with setTitle overrides the title argument. Each button runs its action and then
 * closes the dialog.
 */
package tv.vhx.tv.home

import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import tv.vhx.R

/**
 * The TV's message screen: a title, an optional message and up to two buttons over the whole
 * screen. Built with chained calls, then shown with [show].
 */
class TvFullScreenDialog : DialogFragment() {

    private var titleRes = 0
    /**
     * Each pair is a button label resource and the action its click runs.
     */
    private var confirm: Pair<Int, () -> Unit>? = null
    private var cancel: Pair<Int, () -> Unit>? = null
    private var onDismiss: ((DialogInterface) -> Unit)? = null

    companion object {
        private const val TAG = "TvFullScreenDialog"
        private const val TITLE = "title"
        private const val MESSAGE = "message"

        /**
         * The strings are stored in arguments, so they outlive recreation, unlike the buttons and
         * listener kept in fields.
         */
        fun newInstance(title: String, message: String) = TvFullScreenDialog().apply {
            arguments = bundleOf(TITLE to title, MESSAGE to message)
        }
    }

    fun setTitle(@StringRes title: Int) = apply { titleRes = title }

    fun setupConfirmButton(@StringRes text: Int, action: () -> Unit = {}) = apply { confirm = text to action }

    fun setupCancelButton(@StringRes text: Int, action: () -> Unit = {}) = apply { cancel = text to action }

    fun setOnDismissListener(listener: ((DialogInterface) -> Unit)?) = apply { onDismiss = listener }

    /**
     * When the state is already saved, the dialog is not shown at all.
     */
    fun show(fragmentManager: FragmentManager) {
        if (!fragmentManager.isStateSaved) show(fragmentManager, TAG)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the full-screen device theme with no frame, so the dialog covers the whole screen.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setBackgroundColor(context.getColor(R.color.tv_dialog_background_color))
            val padding = resources.getDimensionPixelSize(R.dimen.modal_vertical_margin)
            setPadding(padding, padding, padding, padding)
        }
        // A nonzero titleRes wins over the title argument. An empty result leaves the title view
        // out.
        val title = if (titleRes != 0) getString(titleRes) else arguments?.getString(TITLE).orEmpty()
        val message = arguments?.getString(MESSAGE).orEmpty()
        if (title.isNotEmpty()) root.addView(TextView(context).apply { text = title; textSize = 28f; gravity = Gravity.CENTER; setTextColor(context.getColor(R.color.white)) })
        if (message.isNotEmpty()) root.addView(TextView(context).apply { text = message; textSize = 18f; gravity = Gravity.CENTER; setTextColor(context.getColor(R.color.dark_theme_secondary_text_color)) })
        val buttons = LinearLayout(context).apply { gravity = Gravity.CENTER }
        // The confirm button comes before the cancel button. A button whose pair is unset is left
        // out.
        listOfNotNull(confirm, cancel).forEach { (text, action) ->
            buttons.addView(Button(context).apply {
                setText(text)
                setOnClickListener {
                    action()
                    // Closing allows state loss, so a click arriving after the state is saved
                    // still closes the dialog.
                    dismissAllowingStateLoss()
                }
            })
        }
        root.addView(buttons)
        // Focuses the first button, which is confirm when it is set and otherwise cancel. With no
        // buttons, nothing is focused.
        buttons.getChildAt(0)?.requestFocus()
        return root
    }

    /**
     * Runs the listener on every dismissal, whether from a button or from back.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke(dialog)
    }
}
