/*
 * Turns Preference items into TvSettingsPreferenceView rows for a Leanback adapter. bind writes
 * the preference name and, for boolean preferences only, the localized On or Off text. unbind
 * clears both text fields so a recycled row keeps no text from an earlier item.
 */
package tv.vhx.tv.home.settings.preferences

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.leanback.widget.Presenter
import tv.vhx.R
import tv.vhx.tv.home.settings.Preference

class TvSettingsPreferencePresenter : Presenter() {
    override fun onCreateViewHolder(parent: ViewGroup): ViewHolder {
        val context: Context = parent.context
        val rowView = TvSettingsPreferenceView(context)
        return ViewHolder(rowView)
    }

    override fun onBindViewHolder(holder: Presenter.ViewHolder?, item: Any?) {
        item?.let {
            // Items that are not a Preference are not bound, so the row keeps whatever text it
            // already has.
            if (item is Preference<*>) {
                (holder as ViewHolder).bind(item)
            }
        }
    }

    override fun onUnbindViewHolder(viewHolder: Presenter.ViewHolder?) {
        (viewHolder as? ViewHolder)?.let {
            it.unbind()
        }
    }

    class ViewHolder(view: View) : Presenter.ViewHolder(view) {

        /**
         * For non-boolean preferences, booleanPreferenceState is not written here; only unbind
         * clears it.
         */
        fun bind(preference: Preference<*>) = with(view) {
            findViewById<AppCompatTextView>(R.id.preferenceName).text = preference.name
            if (preference is Preference.BooleanPreference) {
                val preferenceValue = preference.getValue()
                if (preferenceValue) {
                    findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = context.getString(R.string.settings_option_on_text)
                } else {
                    findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = context.getString(R.string.settings_option_off_text)
                }
            }
        }

        /**
         * Both views are cleared even though bind may have set only the name.
         */
        fun unbind() = with(view) {
            findViewById<AppCompatTextView>(R.id.preferenceName).text = null
            findViewById<AppCompatTextView>(R.id.booleanPreferenceState).text = null
        }
    }
}
