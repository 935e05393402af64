/*
 * Connects an activity's lifecycle to ConsentController and the Ketch consent SDK. observe
 * initializes the controller, refreshes SDK status on each resume, and collects banner events so
 * that Ketch is created only on InitKetch. It also forwards sign-in transitions to the controller
 * and, with QA settings enabled, launches a status debug dialog. initKetch creates a Ketch
 * instance with this presenter as its listener, sets device and optional account identities, then
 * loads it. Of the listener callbacks, only onConsentUpdated acts, and it refreshes SDK status
 * again.
 */
package tv.vhx.api.consent

import android.app.Activity

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.ketch.android.Ketch
import com.ketch.android.KetchSdk
import com.ketch.android.data.Consent
import com.ketch.android.data.HideExperienceStatus
import com.ketch.android.data.WillShowExperienceType

import kotlinx.coroutines.launch

import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.consent.KetchConfig
import tv.vhx.util.Branded

/**
 * ```
 * val consentObserver = ConsentPresenter(this)
 * consentObserver.observe(this)
 * ```
 */
class ConsentPresenter(
    internal val activity: Activity
) : Ketch.Listener {

    /**
     * Call this once per owner. Each call adds another lifecycle observer, another event collector
     * and another LiveData observer, so repeated calls repeat every reaction.
     */
    fun observe(lifecycleOwner: LifecycleOwner) {
        // initialize consent controller
        ConsentController.initialize()

        // listen to lifecycle events to refresh the SDK status
        lifecycleOwner.lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) {
                    ConsentController.updateSdkStatus()
                }
            }
        )

        // listen to banner events
        lifecycleOwner.lifecycleScope.launch {
            ConsentController.bannerEvent.collect { event ->
                when (event) {
                    is BannerEvent.ShowNativeBanner -> {}
                    // Ketch is only created when the controller asks for it. Every other event
                    // leaves it uncreated.
                    is BannerEvent.InitKetch -> initKetch(event.config)
                }
            }
        }

        // listen to login events
        var wasLoggedIn = AccessApiClient.authenticatedLiveData.value == true
        // wasLoggedIn is seeded from the current value, so a redelivered true for a user who is
        // already signed in does not count as a new sign-in.
        AccessApiClient.authenticatedLiveData.observe(
            lifecycleOwner,
            {
                // onSignIn fires only on a change from false or null to true.
                if (it == true && !wasLoggedIn) {
                    ConsentController.onSignIn()
                }
                // Null counts as logged out, so a true that arrives after a null still triggers
                // onSignIn.
                wasLoggedIn = (it == true)
            }
        )

        if (VHXApplication.preferences.isQaSettingsEnabled) {
            showSdkStatusDebugDialog(lifecycleOwner)
        }
    }

    /**
     * The cast requires activity to be a FragmentActivity; any other Activity throws
     * ClassCastException once InitKetch arrives.
     */
    private fun initKetch(config: KetchConfig) {
        // instantiate the KetchSDK instance
        KetchSdk.create(
            activity,
            (activity as FragmentActivity).supportFragmentManager,
            config.organizationCode,
            config.propertyCode,
            config.environmentCode,
            this
        ).apply {
            // device_id is always sent. account_id is added only when a user id is stored, built
            // as siteId, an underscore, then userId: site 42 and user 7 give 42_7.
            setIdentities(
                mapOf<String, String>(
                    "device_id" to ConsentController.getDeviceId()
                ).run {
                    VHXApplication.preferences.userId?.let {
                        this + mapOf(
                            "account_id" to "${Branded.siteId}_${it}"
                        )
                    } ?: this
                }
            )
        }.load()
    }

    private fun showSdkStatusDebugDialog(lifecycleOwner: LifecycleOwner) {
        lifecycleOwner.lifecycleScope.launch {
            // The coroutine runs in the owner's lifecycleScope, so it is cancelled when the owner
            // is destroyed.
            showSdkStatusDebugDialogAsync(
                lifecycleOwner = lifecycleOwner,
                scopeProvider = this@ConsentPresenter
            )
        }
    }

    // region: Ketch.Listener

    override fun onConfigUpdated(config: com.ketch.android.data.KetchConfig?) {}

    /**
     * A consent change reported by Ketch refreshes SDK status the same way a resume does.
     */
    override fun onConsentUpdated(consent: Consent) {
        ConsentController.updateSdkStatus()
    }

    override fun onDismiss(status: HideExperienceStatus) {}

    override fun onEnvironmentUpdated(environment: String?) {}

    override fun onError(errMsg: String?) {}

    override fun onGPPUpdated(values: Map<String, Any>) {}

    override fun onHasShownExperience() {}

    override fun onIdentitiesUpdated(identities: String?) {}

    override fun onJurisdictionUpdated(jurisdiction: String?) {}

    override fun onRegionInfoUpdated(regionInfo: String?) {}

    override fun onShow() {}

    override fun onTCFUpdated(values: Map<String, Any>) {}

    override fun onUSPrivacyUpdated(values: Map<String, Any>) {}

    override fun onWillShowExperience(type: WillShowExperienceType) {}

    // endregion: Ketch.Listener
}
