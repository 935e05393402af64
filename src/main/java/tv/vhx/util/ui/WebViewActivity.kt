/*
 * Fills the screen with a WebView that loads the URL passed in launchFor's extra.
 */
package tv.vhx.util.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** Shows a web page (terms, privacy) inside the app. */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply { loadUrl(intent.getStringExtra(URL_EXTRA).orEmpty()) })
    }

    companion object {
        private const val URL_EXTRA = "WebViewActivity.url"

        /**
         * The extra key is private, so this is the only place it is written; starting the activity
         * another way leaves the URL empty.
         */
        fun launchFor(context: Context, url: String) =
            context.startActivity(Intent(context, WebViewActivity::class.java).putExtra(URL_EXTRA, url))
    }
}
