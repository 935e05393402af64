package tv.vhx.collection.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A list cell that forgets what it showed when recycled. */
abstract class ClearableItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    abstract fun clear()
}
