/*
 * Consent helpers for QA and previews. A suspend function shows one dialog of SDK statuses while
 * the owner is started and updates it as ConsentController reports changes. A fixed list gives
 * sample purposes.
 */
package tv.vhx.api.consent

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import tv.vhx.api.models.consent.ConsentPurpose

/** QA: while the owner is started, a dialog lists each SDK's consent status as it changes. */
suspend fun showSdkStatusDebugDialogAsync(lifecycleOwner: LifecycleOwner, scopeProvider: ConsentPresenter) {
    var dialog: AlertDialog? = null
    // repeatOnLifecycle cancels this block when the owner drops below STARTED and reruns it on the
    // next start.
    lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        try {
            // A Ready state lists every consent key as on or off, plus the device id; any other
            // state shows only its class name.
            ConsentController.sdkStatus.collect { status ->
                val text = when (status) {
                    is SdkStatusState.Ready -> ConsentKey.all.joinToString("\n") { "$it: ${if (status.sdks[it] == true) "on" else "off"}" } +
                        "\ndevice: ${ConsentController.getDeviceId()}"
                    else -> status.javaClass.simpleName
                }
                dialog?.setMessage(text) ?: run {
                    dialog = AlertDialog.Builder(scopeProvider.activity).setTitle("SDK consent").setMessage(text)
                        .setPositiveButton(android.R.string.ok, null).show()
                }
            }
        } finally {
            // Runs on cancellation too, so the dialog is dismissed and a new one is built on the
            // next start.
            dialog?.dismiss()
            dialog = null
        }
    }
}

/** Sample purposes for the consent screens' previews. */
fun getPreviewPurposes(): List<ConsentPurpose> = listOf(
    ConsentPurpose("essential", true, false, mapOf("en" to "Essential"), mapOf("en" to "Needed for the service to work.")),
    ConsentPurpose("analytics", true, true, mapOf("en" to "Analytics"), mapOf("en" to "Measures how the service is used.")),
    ConsentPurpose("profiling", false, true, mapOf("en" to "Advertising"), mapOf("en" to "Personalises ads and offers.")),
)
