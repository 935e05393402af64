/*
 * Builds a scrolling list of metadata buttons in code, grouped under section titles. setMetadata
 * and setOnItemSelected must be called before the view is created, because onCreateView reads the
 * stored sections and listener at that moment. The last focused button is remembered so that
 * restoreFocus can return focus to it.
 */
package tv.vhx.tv.details

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.ParentMetadata
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import com.valrebex.player.ott.models.video.metadata.Tag
import tv.vhx.R

/** An item's metadata (its series, cast, crew, genres, tags), each entry a button that searches by it or opens it. */
class TvMetadataDialog : DialogFragment() {

    /**
     * Each pair is a string resource for the section title and that section's entries.
     */
    private var sections: List<Pair<Int, List<Any>>> = emptyList()
    private var onItemSelected: (Any) -> Unit = {}
    private var focused: View? = null

    fun setMetadata(parent: ParentMetadata?, cast: List<CastMember>?, crew: List<CrewMember>?, genres: List<Genre>?, tags: List<Tag>?) {
        // The order is fixed: series, cast, crew, genres, tags. Sections with no entries are
        // dropped. The series section appears only when the parent has an id.
        sections = listOf(
            R.string.tv_metadata_series to listOfNotNull(parent?.takeIf { it.id != null }),
            R.string.tv_metadata_cast to cast.orEmpty(),
            R.string.tv_metadata_crew to crew.orEmpty(),
            R.string.tv_metadata_genres to genres.orEmpty(),
            R.string.tv_metadata_tags to tags.orEmpty(),
        ).filter { it.second.isNotEmpty() }
    }

    fun setOnItemSelected(listener: (Any) -> Unit) { onItemSelected = listener }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TvMetadataDialog::class.java.name)

    /**
     * Puts focus back on the button that last had it. It does nothing if no button has been
     * focused yet.
     */
    fun restoreFocus() { focused?.requestFocus() }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The padding is 48 raw pixels, not dp.
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 48) }
        sections.forEach { (title, entries) ->
            list.addView(TextView(context).apply { setText(title) })
            entries.forEach { entry ->
                list.addView(Button(context).apply {
                    // A parent entry shows its title. Every other entry must be a
                    // SearchableMetadata, or the cast throws.
                    text = (entry as? ParentMetadata)?.title ?: (entry as SearchableMetadata).queryValue
                    // Records the focused button so that restoreFocus can find it.
                    setOnFocusChangeListener { view, hasFocus -> if (hasFocus) focused = view }
                    // The raw entry is handed to the listener, which tells a parent from
                    // searchable metadata by its type.
                    setOnClickListener { onItemSelected(entry) }
                })
            }
        }
        return ScrollView(context).apply { addView(list) }
    }
}
