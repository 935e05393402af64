/*
 * Shows a list of videos as collection item rows and forwards each row's action to a single
 * callback. The adapter keeps its own list, which updateItems replaces wholesale before a full
 * redraw.
 */
package tv.vhx.upnext

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.ui.item.ItemContext

/** The up-next videos as item rows; a tap is passed to the callback. */
class UpNextAdapter(private val context: Context, videos: List<Video>) : RecyclerView.Adapter<VHXListItemHolder>() {

    /**
     * A copy, so later changes to the list passed in reach the adapter only through updateItems.
     */
    private val videos = videos.toMutableList()
    private var callback: ((VHXListItemHolder.ListItemAction) -> Unit)? = null

    fun setOnUpNextItemActionCallback(callback: ((VHXListItemHolder.ListItemAction) -> Unit)?) { this.callback = callback }

    fun updateItems(videos: List<Video>) {
        this.videos.clear()
        this.videos.addAll(videos)
        notifyDataSetChanged()
    }

    override fun getItemCount() = videos.size

    /**
     * The holder's lambda reads callback when an action fires, so a callback set or cleared after
     * the rows exist still applies.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        VHXListItemHolder(LayoutInflater.from(context).inflate(R.layout.collection_item_layout, parent, false)) { callback?.invoke(it) }

    override fun onBindViewHolder(holder: VHXListItemHolder, position: Int) = holder.bind(ItemContext(videos[position]))
}
