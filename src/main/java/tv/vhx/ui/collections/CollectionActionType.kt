/*
 * Closed set of actions a collection screen can report, so a `when` over them can cover every case
 * without an else branch.
 */
package tv.vhx.ui.collections

import android.view.View
import tv.vhx.api.models.item.Item

sealed class CollectionActionType {

    class SelectedItem(
        val item: Item,
        val parentId: Long? = null,
        val view: View? = null,
        val onFullscreen: Boolean = false
    ) : CollectionActionType()

    class WatchTrailer(val trailerId: Long) : CollectionActionType()

    object PermissionRequired : CollectionActionType()

    object NetworkError : CollectionActionType()

}
