package tv.vhx.tv.home

import androidx.annotation.StringRes

/** The app's TV dialog: a title, a message, a body and a primary button. */
class OttDialog : TvFullScreenDialog() {

    override fun setTitle(@StringRes text: Int): OttDialog = apply { super.setTitle(text) }

    fun setMessage(@StringRes text: Int) = apply { messageRes = text }

    /** The button runs [action], then closes the dialog when [dismiss] says so. */
    fun setPrimaryButton(@StringRes text: Int, dismiss: Boolean = true, action: () -> Unit = {}) =
        apply { buttons.add(0, Triple(text, dismiss, action)) }

    companion object {
        /** [body] stands under [message] when both are given. */
        fun newInstance(@StringRes title: Int = 0, @StringRes message: Int = 0, @StringRes body: Int = 0) = OttDialog().apply {
            titleRes = title
            messageRes = message
            bodyRes = body
        }
    }
}
