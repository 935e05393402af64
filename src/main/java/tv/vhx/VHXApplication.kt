package tv.vhx

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.annotation.StringRes

/**
 * The application: keeps the app-wide context and the user's preferences.
 */
class VHXApplication : Application() {

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        lateinit var preferences: VHXPreferences
            private set

        val res: Resources get() = context.resources

        fun getString(@StringRes resId: Int): String = context.getString(resId)
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        preferences = VHXPreferences(applicationContext)
    }
}

/**
 * The app's settings and the signed-in user's state, kept in shared preferences.
 */
class VHXPreferences(val context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("vhx_preferences", Context.MODE_PRIVATE)

    var useLightTheme: Boolean
        get() = sharedPreferences.getBoolean("use_light_theme", false)
        set(value) = sharedPreferences.edit().putBoolean("use_light_theme", value).apply()
}
