package tv.vhx.tv.home.settings

import android.content.Context
import androidx.cardview.widget.CardView
import tv.vhx.R

/** A settings card: a title and an icon that tells the setting's state. */
class TvSettingsCardView(context: Context) : CardView(context) {
    init {
        inflate(context, R.layout.tv_settings_card_view, this)
        isFocusable = true
        isFocusableInTouchMode = true
    }
}
