/*
 * Keeps one merged, mutable copy of the two lists and binds each row's text to an entry's name.
 * Taps are reported by the holder's current adapter position, not by the position it was bound at,
 * and clear() empties that copy and redraws every row.
 */
package tv.vhx.video.metadata

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.api.models.video.Metadata

/** A video's cast, then its crew, a row each; a tap hands the entry to [onSelected] (a metadata search). */
class MetadataAdapter(cast: List<Metadata>?, crew: List<Metadata>?, private val onSelected: (Metadata, Int) -> Unit) :
    RecyclerView.Adapter<MetadataAdapter.Holder>() {

    /**
     * Null lists count as empty, so two nulls give zero rows; duplicate entries are kept as
     * separate rows.
     */
    private val items = (cast.orEmpty() + crew.orEmpty()).toMutableList()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false) as TextView)

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].name
        // The position is -1 (NO_POSITION) while the row is being removed, for example just after
        // clear(); taps in that state are dropped.
        holder.text.setOnClickListener { holder.bindingAdapterPosition.takeIf { it >= 0 }?.let { onSelected(items[it], it) } }
    }

    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }
}
