/*
 * Shows a vertical list of up-next videos. The constructor inflates the layout and gives the
 * RecyclerView a linear layout manager. setUpNextItems copies the videos into its own list,
 * creates the adapter on the first call and updates it on later calls. The action callback can be
 * set before or after the items, because both the setter and adapter creation pass it on.
 */
package tv.vhx.upnext

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder

class UpNextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

    private val recyclerView: RecyclerView by lazy { findViewById<RecyclerView>(R.id.up_next_list) }
    private var adapter: UpNextAdapter? = null
    /**
     * The adapter is built from this same list instance, which is refilled in place by clear and
     * addAll.
     */
    private val videos: MutableList<Video> = mutableListOf()

    var onUpNextItemActionCallback: ((VHXListItemHolder.ListItemAction) -> Unit)? = null
        set(value) {
            field = value
            adapter?.setOnUpNextItemActionCallback(field)
        }

    init {
        // Must run before recyclerView is first read, because its lazy lookup searches this
        // inflated layout.
        View.inflate(context, R.layout.up_next_view, this)
        val layoutManager = LinearLayoutManager(context)
        recyclerView.layoutManager = layoutManager
    }

    fun setUpNextItems(videos: List<Video>) {
        this.videos.clear()
        this.videos.addAll(videos)
        setupAdapter()
    }

    fun reload(){
        // Does nothing until setUpNextItems has created the adapter.
        adapter?.notifyDataSetChanged()
    }

    private fun setupAdapter() {
        var localAdapter = adapter
        if (localAdapter == null) {
            localAdapter = UpNextAdapter(context, videos)
            localAdapter.setOnUpNextItemActionCallback(onUpNextItemActionCallback)
            adapter = localAdapter
            recyclerView.adapter = adapter
        } else {
            localAdapter.updateItems(videos)
        }
    }

}
