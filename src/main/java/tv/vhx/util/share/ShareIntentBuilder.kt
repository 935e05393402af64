/*
 * Builds a plain-text send intent for an item and pairs it with its activity; show() then opens
 * the system chooser.
 */
package tv.vhx.util.share

import android.app.Activity
import android.content.Intent
import com.valrebex.player.ott.models.Item
import tv.vhx.R

/** Builds the system share sheet for an item's page. */
class ShareIntentBuilder {

    class Share(private val activity: Activity, private val intent: Intent) {
        fun show() = activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.general_actions_share_button)))
    }

    fun buildForCollection(activity: Activity, item: Item): Share = Share(activity, Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, item.title)
        // A null title or page URL is left out; with both present the text is the title, a
        // newline, then the URL.
        putExtra(Intent.EXTRA_TEXT, listOfNotNull(item.title, item.pageUrl).joinToString("\n"))
    })
}
