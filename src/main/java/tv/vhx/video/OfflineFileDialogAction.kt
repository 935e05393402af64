/*
 * Fills an alert dialog builder with the offline-file-not-found message and OK and Cancel buttons,
 * each handled by its own listener class.
 */
package tv.vhx.video

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import tv.vhx.R

internal class OfflineFileDialogAction(private val outer: StartPlayerInlineLambda) : (AlertDialog.Builder) -> Unit {

    override fun invoke(builder: AlertDialog.Builder) {
        builder.run {
            setMessage(R.string.video_player_dialog_offline_file_not_found_error)
            // Back presses and outside taps do not close the dialog, so the user has to pick a
            // button.
            setCancelable(false)
            setPositiveButton(R.string.general_ok_button, OfflineFilePositiveClick(this@OfflineFileDialogAction) as DialogInterface.OnClickListener)
            setNegativeButton(R.string.general_cancel_button, OfflineFileNegativeClick(this@OfflineFileDialogAction) as DialogInterface.OnClickListener)
        }
    }
}
