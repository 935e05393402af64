package tv.vhx

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.room.Room
import tv.vhx.api.client.local.OfflineContentDatabase
import tv.vhx.api.client.local.VHXDatabase
import tv.vhx.api.client.local.migrations.Migration_15_to_16
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_10_to_11
import tv.vhx.api.client.local.migrations.offline.OfflineContentDbMigration_9_to_10

/**
 * The application: keeps the app-wide context and the user's preferences.
 */
class VHXApplication : Application() {

    companion object {

        @SuppressLint("StaticFieldLeak")
        lateinit var context: Context
            private set

        // Main-thread queries are allowed: callers read some values synchronously (titles, counts).
        val database: VHXDatabase by lazy {
            Room.databaseBuilder(context, VHXDatabase::class.java, "vhx.db")
                .addMigrations(Migration_15_to_16).allowMainThreadQueries().build()
        }

        val offlineContentDatabase: OfflineContentDatabase by lazy {
            Room.databaseBuilder(context, OfflineContentDatabase::class.java, "offline_content.db")
                .addMigrations(OfflineContentDbMigration_9_to_10, OfflineContentDbMigration_10_to_11)
                .allowMainThreadQueries().build()
        }

        lateinit var preferences: VHXPreferences
            private set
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
