package tv.vhx.ui.item.action.detailrow

import android.content.res.ColorStateList
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * The detail-screen action row.
 *
 * [stretchWidthPx] is the pill width when set (> 0); otherwise pills wrap
 * their content and are separated by an end margin.
 *
 * Download is the one action with state: while the download is in one of
 * [DOWNLOAD_ACTIVE_STATES] the cell shows a progress bar; every state gets
 * a state-specific label and icon.
 */
class DetailActionAdapter(private val onAction: (DetailAction) -> Unit) :
    ListAdapter<DetailAction, DetailActionAdapter.ViewHolder>(DIFF) {

    /** Pill width in px; 0 or less = wrap content. */
    var stretchWidthPx: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_detail_action_button, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val action = getItem(position)
        holder.bind(action, onAction, stretchWidthPx)
    }

    /**
     * This overload always does the full bind, so a null or empty payload list behaves like the
     * plain overload. The bloop only adds animation on top.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        holder.bind(getItem(position), onAction, stretchWidthPx)
        // Only DIFF's getChangePayload produces this token, and only when a Like goes from
        // inactive to active.
        if (PAYLOAD_BLOOP in payloads) holder.bloop()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val pill: LinearLayout = view.findViewById(R.id.detail_action_pill)
        private val icon: ImageView = view.findViewById(R.id.detail_action_icon)
        private val label: TextView = view.findViewById(R.id.detail_action_label)
        private val progress: ProgressBar = view.findViewById(R.id.detail_action_progress)
        /** 10dp end margin between pills, used in wrap mode. */
        private val marginPx = (view.resources.displayMetrics.density * 10).toInt()

        fun bind(action: DetailAction, onAction: (DetailAction) -> Unit, stretchWidthPx: Int) {
            val ctx = itemView.context
            val base = ThemeManager.getAttributeColor(ctx, R.attr.detailActionContentColor)
            val selectedContent = ThemeManager.getAttributeColor(ctx, R.attr.detailActionSelectedContentColor)
            // Download never uses the selected colour or background, whatever its state.
            if (action is DetailAction.Download) {
                val state = action.state
                label.setText(downloadLabelRes(state))
                label.setTextColor(base)
                icon.setImageDrawable(
                    ThemeManager.getTintedDrawable(
                        ctx,
                        downloadIconRes(state),
                        base,
                    )
                )
                val active = state in DOWNLOAD_ACTIVE_STATES
                // Holders are recycled, so the progress bar is hidden here and in the other
                // branch. Otherwise a reused cell would keep a stale bar.
                progress.visibility = if (active) View.VISIBLE else View.GONE
                if (active) {
                    progress.progressTintList = ColorStateList.valueOf(base)
                    progress.progress = action.percent
                }
                pill.setBackgroundResource(R.drawable.bg_detail_action)
            } else {
                progress.visibility = View.GONE
                val selected = action.isSelected()
                val fg = if (selected) selectedContent else base
                label.setText(action.labelRes())
                label.setTextColor(fg)
                icon.setImageDrawable(ThemeManager.getTintedDrawable(ctx, action.iconRes(), fg))
                pill.setBackgroundResource(
                    if (selected) R.drawable.bg_detail_action_selected else R.drawable.bg_detail_action,
                )
            }
            // Width mode: uniform full-width pills with centered content when a
            // stretch width is given, natural-width start-aligned pills with an
            // end margin otherwise.
            val params = itemView.layoutParams as ViewGroup.MarginLayoutParams
            // Both branches set every width, margin and gravity field, because a recycled holder
            // may come from the other mode. Changing stretchWidthPx does not rebind by itself; it
            // takes effect from the next bind.
            if (stretchWidthPx > 0) {
                params.width = stretchWidthPx
                params.marginEnd = 0
                pill.layoutParams = pill.layoutParams.apply { width = MATCH_PARENT }
                pill.gravity = Gravity.CENTER
            } else {
                params.width = WRAP_CONTENT
                // marginPx is 10dp truncated to whole pixels, e.g. density 2.625 gives 26.
                params.marginEnd = marginPx
                pill.layoutParams = pill.layoutParams.apply { width = WRAP_CONTENT }
                pill.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            }
            // Reassigning the params makes the view request a new layout with the changed width
            // and margin.
            itemView.layoutParams = params
            // Set on every bind so the click always carries this holder's current action.
            itemView.setOnClickListener { onAction(action) }
        }

        fun bloop() {
            // Cancelling first lets a repeated bloop restart from 0.8 instead of competing with a
            // running animation.
            pill.animate().cancel()
            pill.scaleX = 0.8f
            pill.scaleY = 0.8f
            pill.animate().scaleX(1f).scaleY(1f)
                .setInterpolator(OvershootInterpolator(3f))
                .setDuration(320)
                .start()
        }
    }

    companion object {
        /** Payload token: play the "just liked" bloop on the changed cell only. */
        private const val PAYLOAD_BLOOP = "bloop"

        private val DIFF = object : DiffUtil.ItemCallback<DetailAction>() {
            // Fixed kinds match by type alone, so the row should hold at most one of each. A
            // Secondary is identified by its action, so two with the same action count as the same
            // item.
            override fun areItemsTheSame(a: DetailAction, b: DetailAction): Boolean = when {
                a is DetailAction.Like && b is DetailAction.Like -> true
                a is DetailAction.NotForMe && b is DetailAction.NotForMe -> true
                a is DetailAction.Download && b is DetailAction.Download -> true
                a is DetailAction.MyList && b is DetailAction.MyList -> true
                a is DetailAction.Trailer && b is DetailAction.Trailer -> true
                a is DetailAction.Secondary && b is DetailAction.Secondary -> a.action == b.action
                else -> false
            }

            // Data-class equality, so a toggled flag or a changed download state or percent is a
            // content change and triggers a rebind.
            override fun areContentsTheSame(a: DetailAction, b: DetailAction): Boolean = a == b

            // Only a Like that just turned on carries the bloop payload; every
            // other change rebinds statically.
            override fun getChangePayload(a: DetailAction, b: DetailAction): Any? =
                if (a is DetailAction.Like && b is DetailAction.Like && !a.active && b.active) PAYLOAD_BLOOP else null
        }
    }
}
