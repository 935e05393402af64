// Stands in for Fabric's Crashlytics (com.crashlytics.sdk.android:crashlytics), which no registry serves: a logged
// exception goes to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun logException(throwable: Throwable) {
        Log.e("Crashlytics", throwable.message, throwable)
    }
}
