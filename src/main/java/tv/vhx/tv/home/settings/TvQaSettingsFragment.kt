/*
 * Shows QA debug preferences as cards in a single Leanback row. The preference list is built once
 * per fragment, and the inner Adapter serves it to the row, where TvQaSettingsCardPresenter binds
 * each entry through PreferenceViewHolder. A click flips a boolean preference, or opens a
 * TvSettingsPreferenceFragment for a list preference, and then rebinds the clicked card. Resuming
 * rebinds the row so values changed elsewhere show again, and destroying the fragment restarts the
 * app through VHXApplication.restart so the changed settings take effect.
 */
package tv.vhx.tv.home.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.BaseOnItemViewClickedListener
import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.ObjectAdapter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.home.settings.preferences.TvSettingsPreferenceFragment

/**
 * Handles display and modification of QA debug preferences
 */
class TvQaSettingsFragment : RowsSupportFragment(), BaseOnItemViewClickedListener<Row> {
    /**
     * Holds exactly one ListRow, whose cards come from the inner Adapter; onCreate installs it as
     * this fragment's adapter.
     */
    private val rowsAdapter: ArrayObjectAdapter by lazy {
        ArrayObjectAdapter(ListRowPresenter(FocusHighlight.ZOOM_FACTOR_XSMALL)).apply {
            add(ListRow(HeaderItem("Qa Settings"), Adapter()))
        }
    }

    /**
     * This order is the card order, and onItemClicked finds the clicked card's position with
     * indexOf on this list.
     */
    private val preferences: List<Preference<*>> = run {
        val preferences = mutableListOf<Preference<*>>(
            Preference.signInOnly,
            Preference.hasPassword,
            Preference.enableAnalytics,
            Preference.invalidateToken,
            Preference.failSubscription,
            Preference.hideWelcomeGate
        )

        // Amazon installs get a seventh card; all other installs show six.
        if (VHXApplication.wasInstalledFromAmazon) {
            preferences.add(Preference.signUpEvenWithSubscription)
        }

        preferences
    }

    /**
     * The offset passed by the host is ignored; only the grid's alignment mode changes, to
     * WINDOW_ALIGN_NO_EDGE.
     */
    override fun setAlignment(windowAlignOffsetFromTop: Int) {
        verticalGridView?.windowAlignment = BaseGridView.WINDOW_ALIGN_NO_EDGE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        adapter = rowsAdapter
        onItemViewClickedListener = this
    }

    override fun onResume() {
        super.onResume()

        // Rebinds the row, so a value changed on a list preference screen shows on its card after
        // navigating back.
        adapter?.notifyItemRangeChanged(0, adapter.size())
    }

    override fun onDestroy() {
        super.onDestroy()

        // Restarts the app on leaving, so debug preferences changed here take effect.
        activity?.let { VHXApplication.restart(it) }
    }

    /**
     * After either branch, the clicked card is rebound at its index in preferences, with row cast
     * to ListRow because the rows adapter holds only that kind of row.
     */
    override fun onItemClicked(itemViewHolder: Presenter.ViewHolder?, item: Any?, rowViewHolder: RowPresenter.ViewHolder?, row: Row?) {
        val preference = item
        when (preference) {
            is Preference.BooleanPreference -> {
                // This toggle goes through a confirm dialog: confirming flips it, signs out and
                // restarts the app, while cancelling leaves the value unchanged.
                if (preference == Preference.hideWelcomeGate) {
                    val message = getString(R.string.qa_settings_hide_gate_dialog_message_text)
                    TvFullScreenDialog.newInstance("", message)
                        .setupConfirmButton(R.string.general_ok_button) {
                            preference.setValue(!preference.getValue())

                            VHXApplication.signOut()
                            activity?.let { VHXApplication.restart(it) }
                        }
                        .setupCancelButton(R.string.general_cancel_button)
                        .show(childFragmentManager)
                } else {
                    preference.setValue(!preference.getValue())
                }
            }
            is Preference.ListPreference<*> -> {
                // The choice is made on the pushed screen; the card shows the new value through
                // the rebind in onResume when navigating back.
                val fragment = TvSettingsPreferenceFragment.newInstance(preference.category)
                (activity as? TvHomeActivity)?.navigateToFragment(fragment)
            }
            else -> TODO("Handle click for other types of preferences")
        }

        (row as ListRow).adapter.notifyItemRangeChanged(preferences.indexOf(preference), 1)
    }

    /**
     * Reads preferences directly, so size and get always match the list built in this fragment.
     */
    private inner class Adapter : ObjectAdapter(TvQaSettingsCardPresenter()) {
        override fun size(): Int = preferences.size
        override fun get(position: Int): Preference<*> = preferences[position]
    }

    private class TvQaSettingsCardPresenter : Presenter() {
        override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
            val context = parent.context
            val cardView = TvSettingsCardView(context)
            return PreferenceViewHolder(cardView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder?, item: Any?) {
            val view = viewHolder as PreferenceViewHolder
            view.bind(item as Preference<*>)
        }
        /**
         * Binding holds no listeners or resources, so there is nothing to release on unbind.
         */
        override fun onUnbindViewHolder(viewHolder: ViewHolder?) {}
    }

    private class PreferenceViewHolder(
        view: View
    ) : Presenter.ViewHolder(view) {
        /**
         * Cards are recycled across types, so each branch sets the icon's visibility explicitly:
         * boolean preferences show a check or close icon, list preferences hide the icon and add
         * their value to the title, and other types hide the icon.
         */
        fun bind(preference: Preference<*>) {
            val cardView = view
            val title = cardView.findViewById<AppCompatTextView>(R.id.settingsCardTitle)
            title.text = preference.name

            when (preference) {
                is Preference.BooleanPreference -> {
                    cardView.findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.VISIBLE
                    when (preference.getValue()) {
                        true -> {
                            val icon = cardView.findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                            icon.setImageResource(R.drawable.ic_check_light)
                        }
                        false -> {
                            val icon = cardView.findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                            icon.setImageResource(R.drawable.ic_close_light)
                        }
                    }
                }
                is Preference.ListPreference<*> -> {
                    val icon = cardView.findViewById<AppCompatImageView>(R.id.settingsCardIcon)
                    icon.visibility = View.GONE

                    // A list preference named Quality whose value is High shows as "Quality" above
                    // "High" on two lines.
                    val titleText = "${preference.name}\n${preference.getValue()}"

                    title.text = titleText
                }
                else -> cardView.findViewById<AppCompatImageView>(R.id.settingsCardIcon).visibility = View.GONE
            }
        }
    }
}
