/*
 * Shows a paging footer beneath a comment list: the paging adapter creates a holder for the
 * current load state, and the holder shows a spinner while loading or a retry control after an
 * error. The retry callback is passed down at construction.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.LoadState
import androidx.paging.LoadStateAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R

class CommentsLoadStateFooter(
    private val onRetry: () -> Unit
) : LoadStateAdapter<CommentsLoadStateFooter.Holder>() {

    override fun onCreateViewHolder(parent: ViewGroup, loadState: LoadState): Holder =
        Holder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.comments_load_state_footer, parent, false),
            onRetry
        )

    override fun onBindViewHolder(holder: Holder, loadState: LoadState) {
        holder.bind(loadState)
    }

    class Holder(view: View, onRetry: () -> Unit) : RecyclerView.ViewHolder(view) {
        private val progress: View = view.findViewById(R.id.footer_progress)
        private val retry: View = view.findViewById(R.id.footer_retry)

        init {
            // Set once when the holder is created, so rebinding to new states never stacks
            // listeners.
            retry.setOnClickListener { onRetry() }
        }

        fun bind(state: LoadState) {
            // A NotLoading state hides both views, leaving the footer blank.
            progress.visibility =
                if (state is LoadState.Loading) View.VISIBLE else View.GONE
            retry.visibility =
                if (state is LoadState.Error) View.VISIBLE else View.GONE
        }
    }
}
