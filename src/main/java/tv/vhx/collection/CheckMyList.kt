/*
 * Updates the view model's my-list flag for the context's item; a null result or any thrown
 * failure sets it to false.
 */
package tv.vhx.collection

import kotlinx.coroutines.rx2.await
import tv.vhx.controllers.UserController
import tv.vhx.ui.item.ItemContext

internal suspend fun ItemDetailsViewModel.checkMyList(context: ItemContext<*>?) {
    // A missing context or item returns early and leaves the flag unchanged.
    val item = context?.item ?: return
    _onMyList.value = runCatching {
        UserController.withMyListManager { it.isOnMyList(item) }?.await() ?: false
    }.getOrDefault(false)
}
