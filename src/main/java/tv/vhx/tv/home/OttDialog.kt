/*
 * Builds an AlertDialog from string resource ids set through chained calls or newInstance. The
 * message and body are joined into one text. The primary button's click is wired after the dialog
 * shows, so the button can keep the dialog open. show copes with a fragment manager whose state is
 * already saved.
 */
package tv.vhx.tv.home

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

/** The app's message dialog: a title, a message (and body) and a primary button, built with chained calls. */
class OttDialog : DialogFragment() {

    /**
     * The value 0 means unset for these resource ids.
     */
    private var titleRes = 0
    private var messageRes = 0
    private var bodyRes = 0
    /**
     * Holds the button label resource, whether to dismiss after the click, and the action to run.
     */
    private var primary: Triple<Int, Boolean, () -> Unit>? = null
    private var onDismiss: ((DialogInterface) -> Unit)? = null

    fun setTitle(@StringRes text: Int) = apply { titleRes = text }

    fun setMessage(@StringRes text: Int) = apply { messageRes = text }

    /** The button runs [action], then closes the dialog when [dismiss] says so. */
    fun setPrimaryButton(@StringRes text: Int, dismiss: Boolean = true, action: () -> Unit = {}) = apply { primary = Triple(text, dismiss, action) }

    fun setOnDismissListener(listener: (DialogInterface) -> Unit) = apply { onDismiss = listener }

    /** Once the state is saved (the screen is in the background), the dialog shows when the screen comes back. */
    fun show(fragmentManager: FragmentManager) {
        // If the state is saved and the manager is destroyed, nothing is shown.
        if (!fragmentManager.isStateSaved) show(fragmentManager, TAG)
        else if (!fragmentManager.isDestroyed) fragmentManager.beginTransaction().add(this, TAG).commitAllowingStateLoss()
    }

    /**
     * Only the three resource ids come back from the bundle. The primary button and the dismiss
     * listener live only in fields.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        savedInstanceState?.let {
            titleRes = it.getInt(KEY_TITLE, titleRes)
            messageRes = it.getInt(KEY_MESSAGE, messageRes)
            bodyRes = it.getInt(KEY_BODY, bodyRes)
        }
        // Unset ids are skipped. With both set, the text is the message, a blank line, then the
        // body.
        val message = listOf(messageRes, bodyRes).filter { it != 0 }.joinToString("\n\n") { getString(it) }
        val dialog = AlertDialog.Builder(requireContext()).apply {
            if (titleRes != 0) setTitle(titleRes)
            if (message.isNotEmpty()) setMessage(message)
            // A null listener keeps the default click handler from closing the dialog, so the
            // close flag decides.
            primary?.let { setPositiveButton(it.first, null) }
        }.create()
        dialog.setOnShowListener {
            // The button exists only after the dialog is shown, which is why the click is set
            // here.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                primary?.let { (_, close, action) -> action(); if (close) dismiss() }
            }
        }
        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(KEY_TITLE, titleRes)
        outState.putInt(KEY_MESSAGE, messageRes)
        outState.putInt(KEY_BODY, bodyRes)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDismiss?.invoke(dialog)
    }

    companion object {
        private const val TAG = "OttDialog"
        private const val KEY_TITLE = "OttDialog.title"
        private const val KEY_MESSAGE = "OttDialog.message"
        private const val KEY_BODY = "OttDialog.body"

        /**
         * Any id left at its default of 0 leaves that part out.
         */
        fun newInstance(@StringRes title: Int = 0, @StringRes message: Int = 0, @StringRes body: Int = 0) = OttDialog().apply {
            titleRes = title
            messageRes = message
            bodyRes = body
        }
    }
}
