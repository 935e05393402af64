/*
 * An action that does nothing, for buttons that require a callback.
 */
package tv.vhx.ui.subscription

internal object NoOpAction : () -> Unit {
    override fun invoke() {}
}
