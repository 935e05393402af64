// Stands in for Ketch's Android SDK (com.ketch.android), which no registry serves: it shows no consent experience
// and reports no consent of its own; load() only tells the listener, on the main looper, that nothing will show.
package com.ketch.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.ketch.android.data.Consent
import com.ketch.android.data.HideExperienceStatus
import com.ketch.android.data.KetchConfig
import com.ketch.android.data.WillShowExperienceType

class Ketch internal constructor(private val listener: Listener) {
    private var identities: Map<String, String> = emptyMap()

    fun setIdentities(identities: Map<String, String>) {
        this.identities = identities.toMap()
    }

    fun load() {
        Handler(Looper.getMainLooper()).post { listener.onDismiss(HideExperienceStatus.WillNotShow) }
    }

    interface Listener {
        fun onConfigUpdated(config: KetchConfig?)
        fun onConsentUpdated(consent: Consent)
        fun onDismiss(status: HideExperienceStatus)
        fun onEnvironmentUpdated(environment: String?)
        fun onError(errMsg: String?)
        fun onGPPUpdated(values: Map<String, Any>)
        fun onHasShownExperience()
        fun onIdentitiesUpdated(identities: String?)
        fun onJurisdictionUpdated(jurisdiction: String?)
        fun onRegionInfoUpdated(regionInfo: String?)
        fun onShow()
        fun onTCFUpdated(values: Map<String, Any>)
        fun onUSPrivacyUpdated(values: Map<String, Any>)
        fun onWillShowExperience(type: WillShowExperienceType)
    }
}

object KetchSdk {
    @JvmStatic
    fun create(
        context: Context,
        fragmentManager: FragmentManager,
        organization: String,
        property: String,
        environment: String,
        listener: Ketch.Listener,
    ): Ketch = Ketch(listener)
}
