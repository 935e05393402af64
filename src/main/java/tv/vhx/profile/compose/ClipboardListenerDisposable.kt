/*
 * Unregisters the primary-clip-changed listener from the clipboard manager when its Compose
 * disposable effect is disposed.
 */
package tv.vhx.profile.compose

import android.content.ClipboardManager
import androidx.compose.runtime.DisposableEffectResult

class ClipboardListenerDisposable(
    private val manager: ClipboardManager,
    private val listener: ClipboardManager.OnPrimaryClipChangedListener
) : DisposableEffectResult {
    override fun dispose() {
        manager.removePrimaryClipChangedListener(listener)
    }
}
