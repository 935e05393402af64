package tv.vhx

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.annotation.StringRes
import com.google.gson.Gson
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.authentication.OAuthToken

/**
 * The application: keeps the app-wide context and the user's preferences.
 */
open class VHXApplication : Application() {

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

    /** The API server's address: a setting, so that runs point the app at a server of their own. */
    var baseUrl: String
        get() = sharedPreferences.getString("base_url", null) ?: "https://api.vhx.tv"
        set(value) = sharedPreferences.edit().putString("base_url", value).apply()

    /** The signed-in account's OAuth token. */
    var privateOAuthToken: OAuthToken?
        get() = token("private_oauth_token")
        set(value) = setToken("private_oauth_token", value)

    /** The token of the viewer profile in use, sent instead of the account's when set. */
    var sessionOAuthToken: OAuthToken?
        get() = token("session_oauth_token")
        set(value) = setToken("session_oauth_token", value)

    private fun token(key: String) = sharedPreferences.getString(key, null)?.let { Gson().fromJson(it, OAuthToken::class.java) }

    private fun setToken(key: String, value: OAuthToken?) {
        sharedPreferences.edit().putString(key, value?.let { Gson().toJson(it) }).apply()
        AccessApiClient.refresh()
    }
}
