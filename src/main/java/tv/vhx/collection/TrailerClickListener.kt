/*
 * Handles a tap on a collection's trailer button. It turns the button off for delayMillis and asks
 * the adapter to play the collection's trailer.
 */
package tv.vhx.collection

import android.view.View
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.collections.CollectionActionType
import tv.vhx.ui.collections.CollectionAdapter

/** Opens the collection's trailer, ignoring repeated taps for [delayMillis]. */
class TrailerClickListener(
    private val view: View,
    private val delayMillis: Long,
    private val collection: Collection,
    private val adapter: CollectionAdapter
) : View.OnClickListener {
    override fun onClick(v: View) {
        // This disables the constructor's view, which need not be the tapped v, so taps on it
        // during the delay are dropped.
        view.isEnabled = false
        view.postDelayed({ view.isEnabled = true }, delayMillis)
        adapter.dispatch(CollectionActionType.WatchTrailer(collection.trailerId))
    }
}
