package tv.vhx.util.adapters.pagination

import android.view.View
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate

/** Which load of a paged list a [DefaultLoadStateAdapter] shows. */
enum class LoadAdapterType { REFRESH, APPEND }

/** A row under a paged list that spins while its [adapterType] load runs. */
class DefaultLoadStateAdapter(val adapterType: LoadAdapterType = LoadAdapterType.APPEND) : LoadStateAdapter<DefaultLoadStateAdapter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState) = Holder(parent.inflate(R.layout.comments_load_state_footer))

    override fun onBindViewHolder(holder: Holder, loadState: LoadState) {
        holder.itemView.findViewById<View>(R.id.footer_progress).visibility = if (loadState is LoadState.Loading) View.VISIBLE else View.GONE
        holder.itemView.findViewById<View>(R.id.footer_retry).visibility = View.GONE
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)
}
