/*
 * Shows short toasts through the application context, cancelling the previous one first.
 */
package tv.vhx.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

/** Short toasts; a new one replaces the one still showing. */
object ToastHelper {

    /**
     * The last toast shown, kept so the next call can cancel it.
     */
    private var current: Toast? = null

    fun showToast(context: Context?, @StringRes resId: Int) {
        // A null context does nothing. A string resource that is empty also shows nothing, by the
        // check below.
        context ?: return
        showToast(context, context.getString(resId))
    }

    fun showToast(context: Context?, message: CharSequence?) {
        if (context == null || message.isNullOrEmpty()) return
        current?.cancel()
        current = Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).also { it.show() }
    }
}
