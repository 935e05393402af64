/*
 * Lists the available themes through ChangeThemeAdapter and lets the user pick one or reset to the
 * first theme. Either choice writes chosenTheme and useLightTheme to the shared preferences, sets
 * RESULT_OK and finishes. Leaving through the toolbar's home button goes back without setting a
 * result, so the caller receives the default RESULT_CANCELED.
 */
package tv.vhx.util.ui.theme

import android.app.Activity
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.applyAdaptiveOrientation
import tv.vhx.extension.applyEdgeToEdgeInsets
import tv.vhx.extension.applyTheme
import tv.vhx.extension.extendBehindStatusBar
import tv.vhx.extension.lazyBind
import tv.vhx.extension.onClick

class ChangeThemeActivity : AppCompatActivity() {



    companion object {

        const val CHANGE_THEME_REQUEST_CODE = 2811

    }



    // region Views

    private val themesRecyclerView: RecyclerView? by lazyBind(R.id.change_theme_recycler_view)

    private val resetButton: View? by lazyBind(R.id.change_theme_reset_button)

    // endregion



    // region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        applyAdaptiveOrientation()

        // The theme is applied before setContentView so the layout below is inflated with it.
        applyTheme()

        setContentView(R.layout.activity_change_theme)

        applyEdgeToEdgeInsets()

        // Toolbar.
        findViewById<Toolbar>(R.id.change_theme_toolbar).let { toolbar ->
            toolbar.setNavigationIcon(ThemeManager.getAttributeDrawableResId(this, R.attr.actionBarBackDrawable))
            setSupportActionBar(toolbar)
            toolbar.extendBehindStatusBar()
        }

        // Reset button.
        resetButton?.onClick(TimeUnit.SECONDS.toMillis(1)) {
            // Reset stores the default theme, the first one, and returns RESULT_OK.
            val defaultTheme = ThemeManager.themes.first()
            VHXApplication.preferences.chosenTheme = defaultTheme.id
            VHXApplication.preferences.useLightTheme = !defaultTheme.isDark
            setResult(Activity.RESULT_OK)
            finish()
        }

        // RecyclerView.
        themesRecyclerView?.adapter = ChangeThemeAdapter().apply {
            setOnItemSelected { itemId, lightness ->
                VHXApplication.preferences.chosenTheme = itemId
                // useLightTheme is stored as the negation of the adapter's second argument, just
                // as reset negates isDark.
                VHXApplication.preferences.useLightTheme = !lightness
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        // Home goes through onBackPressed, which finishes with no result set, and the branch then
        // returns false rather than true.
        android.R.id.home -> {
            onBackPressed()
            false
        }
        else -> super.onOptionsItemSelected(item)
    }

    // endregion



}
