package tv.vhx

import tv.vhx.stubs.server.ApiServer

/**
 * Robolectric runs the app as this class (Test + the app's class name): each test's app gets a
 * fresh stand-in API server on this machine, and preferences.baseUrl points at it.
 */
class TestVHXApplication : VHXApplication() {

    override fun onCreate() {
        server?.stop()
        server = ApiServer().start()
        VHXPreferences(this).baseUrl = server!!.baseUrl
        super.onCreate()
    }

    companion object {
        /** The running test's server: tests control it (live event status, paid purchases, sign-ins...). */
        var server: ApiServer? = null
            private set
    }
}
