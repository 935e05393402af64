/*
 * Shows the preferences of one settings category as a single-column Leanback grid, with the
 * category's title above it. newInstance stores the category name in the arguments. onCreate reads
 * it back through readArgs and fills an Adapter from the matching Preferences list. onCreateView
 * places the grid inside a custom layout, and onViewCreated fills in the title. A click flips a
 * boolean preference, or writes a string preference and pops the back stack, and then every row is
 * rebound.
 */
package tv.vhx.tv.home.settings.preferences

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.leanback.app.VerticalGridSupportFragment
import androidx.leanback.widget.FocusHighlight.ZOOM_FACTOR_NONE
import androidx.leanback.widget.OnItemViewClickedListener
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.VerticalGridPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.Adapter
import tv.vhx.tv.home.settings.Preference
import tv.vhx.util.Branded

class TvSettingsPreferenceFragment : VerticalGridSupportFragment(), OnItemViewClickedListener {

    companion object {
        const val PREFERENCE_CATEGORY = "preference_category"

        /**
         * The category travels as its enum name in the arguments Bundle, so it survives fragment
         * recreation; readArgs turns it back into the enum with valueOf.
         */
        fun newInstance(prefCategory: Preference.Category): TvSettingsPreferenceFragment {

            val fragment = TvSettingsPreferenceFragment()
            fragment.arguments = bundleOf(PREFERENCE_CATEGORY to prefCategory.name)
            return fragment
        }
    }

    private var title: String = ""
    private var preferenceCategory: Preference.Category? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // This must run before the adapter is filled, because the list depends on
        // preferenceCategory; when it is null the adapter stays empty.
        readArgs()

        val adapter = Adapter(TvSettingsPreferencePresenter())

        preferenceCategory?.let {
            // Preferences(it) calls the companion's invoke operator, which maps the category to
            // one shared list object.
            adapter.addAll(Preferences(it))
        }

        setAdapter(adapter)
        // ZOOM_FACTOR_NONE turns off focus zoom and false turns off the focus dimmer, so each row
        // shows focus only through its own background change.
        val presenter = VerticalGridPresenter(ZOOM_FACTOR_NONE, false)
        presenter.numberOfColumns = 1
        gridPresenter = presenter

        onItemViewClickedListener = this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tv_settings_preferences, container, false)
        // super builds Leanback's own grid view, which is nested into content_container so the
        // custom layout can also hold the title view.
        val contentView = super.onCreateView(inflater, container, savedInstanceState)
        view.findViewById<FrameLayout>(R.id.content_container).addView(contentView)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        preferenceCategory?.let {
            val categoryTitle = it.titleRes
            // The safe call skips the title when the layout has no settings_preferences_title
            // view.
            view.findViewById<TextView>(R.id.settings_preferences_title)?.text = VHXApplication.getString(categoryTitle)
        }
    }

    // A missing or unknown category leaves preferenceCategory null
    private fun readArgs() {
        preferenceCategory = try {
            val category = arguments?.getString(PREFERENCE_CATEGORY)
            // The "" fallback makes a missing argument fail valueOf in the same way as an unknown
            // name, so both reach the catch.
            Preference.Category.valueOf(category ?: "")
        } catch (e: IllegalArgumentException) {
            null
        }
    }

    override fun onItemClicked(
        itemViewHolder: Presenter.ViewHolder?,
        item: Any?,
        rowViewHolder: RowPresenter.ViewHolder?,
        row: Row?
    ) {
        when (item) {
            is Preference.BooleanPreference -> {
                val preference = item
                // Only the stored value changes here; the On/Off text refreshes through the notify
                // call at the end.
                preference.setValue(!preference.getValue())
            }
            is Preference.StringPreference -> {
                val preference = item
                preference.setValue(preference.getValue())
                (activity as? TvHomeActivity)?.let {
                    val fragmentManager = it.supportFragmentManager
                    fragmentManager.popBackStack()
                }
            }
            else -> {
                TODO("Handle click for other types of preferences")
            }
        }
        // Rebinds every row, for example notifyItemRangeChanged(0, 2) for a two-item playback
        // list, so each row redraws from the current values.
        adapter.notifyItemRangeChanged(0, adapter.size())
    }

    /**
     * Each category is a singleton object filled once in its init on first access, so
     * Branded.hasLoopVideosToggle is read only once per process.
     */
    sealed class Preferences : ArrayList<Preference<*>>() {

        object PlaybackPreferences: Preferences() {
            init {
                add(Preference.continuousPlayback)
                if (Branded.hasLoopVideosToggle) {
                    // The playback list holds either one entry or two, depending on this branding
                    // flag.
                    add(Preference.loopVideos)
                }
            }
        }

        object QaSubscriptionFailPreferences: Preferences() {
            init {
                addAll(Preference.failSubscription.options)
            }
        }

        companion object {
            operator fun invoke(category: Preference.Category): Preferences {
                // This when has no else branch, so a new Category constant will not compile until
                // it is mapped here.
                return when (category) {
                    Preference.Category.PLAYBACK -> PlaybackPreferences
                    Preference.Category.QA_SUBSCRIPTION_FAIL -> QaSubscriptionFailPreferences
                }
            }
        }
    }
}
