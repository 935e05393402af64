/*
 * Lists ThemeManager's themes in order and marks the one whose style is current. It reports a
 * tapped theme's id and darkness to the listener without applying it.
 */
package tv.vhx.util.ui.theme

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.extension.inflate

/** The themes to pick from; the chosen one is marked. */
class ChangeThemeAdapter : RecyclerView.Adapter<ChangeThemeAdapter.ThemeViewHolder>() {

    private val themes = ThemeManager.themes
    private var onItemSelected: ((themeId: Int, isDark: Boolean) -> Unit)? = null

    fun setOnItemSelected(listener: (themeId: Int, isDark: Boolean) -> Unit) {
        onItemSelected = listener
    }

    class ThemeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.change_theme_item_name)
        val check: View = view.findViewById(R.id.change_theme_item_check)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ThemeViewHolder(parent.inflate(R.layout.change_theme_item))

    override fun getItemCount() = themes.size

    override fun onBindViewHolder(holder: ThemeViewHolder, position: Int) {
        val theme = themes[position]
        holder.name.setText(theme.nameRes)
        // The mark is computed at bind time, so after a new choice the rows must be rebound for it
        // to move.
        holder.check.visibility = if (theme.styleRes == ThemeManager.currentThemeStyle) View.VISIBLE else View.INVISIBLE
        // The listener is read at tap time, so it can be set after rows are bound.
        holder.itemView.setOnClickListener { onItemSelected?.invoke(theme.id, theme.isDark) }
    }
}
