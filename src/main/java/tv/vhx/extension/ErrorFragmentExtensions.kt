package tv.vhx.extension

import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import tv.vhx.tv.TvErrorFragment

const val ERROR_FRAGMENT_TAG = "ERROR_FRAGMENT"

/** Shows the error screen in the container (or updates the one shown), retrying through [onRetryTapped]. */
inline fun <reified T : TvErrorFragment> Fragment.showErrorFragment(
    @IdRes containerId: Int,
    noinline onFragmentCreated: (T) -> Unit = {},
    noinline onRetryTapped: () -> Unit = {},
) {
    val shown = childFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG) as? T
    val fragment = shown ?: T::class.java.getDeclaredConstructor().newInstance()
    fragment.retryAction = onRetryTapped
    onFragmentCreated(fragment)
    if (shown == null) {
        childFragmentManager.beginTransaction().replace(containerId, fragment, ERROR_FRAGMENT_TAG).commitAllowingStateLoss()
    }
}

/** Removes the error screen if one is shown, then runs [onRemoved]. */
fun Fragment.removeErrorFragment(onRemoved: (() -> Unit)?) {
    val fragment = childFragmentManager.findFragmentByTag(ERROR_FRAGMENT_TAG) ?: return
    childFragmentManager.beginTransaction().remove(fragment).runOnCommit { onRemoved?.invoke() }.commitAllowingStateLoss()
}
