/*
 * Lets a user delete their account once they type a confirmation word. A text watcher on the
 * confirm field enables the delete button. The button runs deleteAccount, which calls the account
 * API client and shows a spinner. On success it shows a non-cancelable dialog whose OK button
 * launches performAccountDeletion. At creation the screen checks the stored subscription source
 * and the device type to decide whether to show a panel asking the user to cancel their
 * subscription first, and points its store button at the matching store. The pending request is
 * held in a CompositeDisposable that onDestroy clears.
 */
package tv.vhx.settings

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.controllers.ProtectedAccountException
import tv.vhx.controllers.UserController
import tv.vhx.databinding.ActivityDeleteAccountBinding
import tv.vhx.extension.applyAdaptiveOrientation
import tv.vhx.extension.applyEdgeToEdgeInsets
import tv.vhx.extension.applyTheme
import tv.vhx.extension.extendBehindStatusBar
import tv.vhx.extension.hideKeyboard
import tv.vhx.extension.onClick
import tv.vhx.tv.home.OttDialog
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class DeleteAccountActivity : AppCompatActivity() {

    //
    // Variables
    //
    private lateinit var binding: ActivityDeleteAccountBinding

    private var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * Runs on every edit, including the clear done in deleteAccount, so the button state always
     * follows the current field text.
     */
    private val onTextChangeListener = object : TextWatcher {
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            val confirmText = binding.confirmEditText.text.toString()
            // Both checks ignore case, so "delete" or "DELETE" enables the button in any locale as
            // well as the localized label, but "Delete " with a trailing space does not.
            binding.deleteButton.isEnabled = VHXApplication.getString(R.string.item_details_comments_delete_button).equals(confirmText, true) || "Delete".equals(confirmText, true)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

        override fun afterTextChanged(s: Editable?) { }
    }

    //
    // Lifecycle
    //
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyAdaptiveOrientation()
        applyTheme()

        binding = ActivityDeleteAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyEdgeToEdgeInsets()

        // The toolbar is found by id rather than through the binding; the back arrow is tinted to
        // the theme's primary text color and only set if the drawable loads.
        val toolbar = findViewById<Toolbar>(R.id.manageDevicesToolbar)
        val navIcon = AppCompatResources.getDrawable(this, R.drawable.ic_arrow_back)?.apply {
            setTint(ThemeManager.getPrimaryTextColor(this@DeleteAccountActivity))
        }
        navIcon?.let { toolbar.setNavigationIcon(it) }

        setSupportActionBar(toolbar)
        toolbar.extendBehindStatusBar()

        binding.confirmEditText.addTextChangedListener(onTextChangeListener)
        binding.deleteButton.onClick {
            deleteAccount()
        }

        // Show or hide the subscription container and cancel subscription message
        binding.subscriptionOptionContainer.visibility = if (isSubscriptionContainerVisible()) View.VISIBLE else View.GONE

        ThemeManager.setTransparentStatusBarColor(this)
    }

    /**
     * Besides returning the answer, this sets up the panel. A Google Play source sets up the store
     * button for Google. Fire TV and Fire tablet sources set it up for Amazon and also swap in the
     * Amazon message. Non-subscribers, a null subscription info and any other source hide the
     * panel.
     */
    private fun isSubscriptionContainerVisible(): Boolean {
        return if (UserController.isSubscriber) {
            when (VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource) {
                SubscriptionPlatform.ANDROID.platform -> {
                    setupOpenStoreButton(true)
                    true
                }

                SubscriptionPlatform.FIRE_TV.platform, SubscriptionPlatform.FIRE_TABLET.platform -> {
                    setupOpenStoreButton(false)
                    binding.subscriptionMessage.text = resources.getText(R.string.settings_option_delete_account_need_to_cancel_message_amazon_text)
                    true
                }

                else -> {
                    false
                }
            }
        } else {
            false
        }
    }

    /**
     * The button shows only when the subscription's store matches the device: isGoogle true on a
     * device that is not a Fire tablet gives true != false, so VISIBLE; isGoogle true on a Fire
     * tablet gives true == true, so GONE. Click handlers are attached only in the two visible
     * cases.
     */
    private fun setupOpenStoreButton(isGoogle: Boolean) {
        // If the user is on a phone or TV -> google store
        // if the user is on a tablet -> amazon store
        binding.manageSubscriptionButton.visibility = if (isGoogle == Device.isFireTablet()) View.GONE else View.VISIBLE

        if (Device.isFireTablet() && !isGoogle) {
            binding.manageSubscriptionButton.onClick {
                // runCatching swallows the failure when no app can open the link, so the tap does
                // nothing instead of crashing.
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/library/subscriptions")))
                }
            }
        } else if (!Device.isFireTablet() && isGoogle) {
            binding.manageSubscriptionButton.onClick {
                runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?package=$packageName")))
                }
            }
        }
    }

    fun deleteAccount() {
        // The analytics event is sent before the request, so it is recorded even when the deletion
        // fails.
        AnalyticsClient.sendEvent(PlatformEventType.ACCOUNT_DELETED)
        // Clearing the field re-runs the text watcher, which also disables the button; after an
        // error it stays disabled until the word is typed again.
        binding.confirmEditText.text?.clear()
        binding.confirmEditText.hideKeyboard()
        binding.deleteButton.isEnabled = false
        binding.progressBar.visibility = View.VISIBLE

        UserController.withAccountApiClient {
            it.delete()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    binding.progressBar.visibility = View.VISIBLE
                }.subscribeBy(
                    onComplete = {
                        binding.progressBar.visibility = View.GONE
                        val dialog = OttDialog.newInstance(
                            R.string.general_prompt_delete_account_title_text,
                            R.string.general_prompt_delete_account_message_text
                        ).apply {
                            // The user cannot dismiss the dialog, so pressing OK is the way to
                            // leave it, and OK launches performAccountDeletion on the activity's
                            // lifecycle scope, which is cancelled if the activity is destroyed.
                            isCancelable = false
                            setPrimaryButton(
                                R.string.general_ok_button,
                                true
                            ) {
                                this@DeleteAccountActivity.lifecycleScope.launch {
                                    performAccountDeletion(this@DeleteAccountActivity)
                                }
                            }
                        }

                        dialog.show(supportFragmentManager)
                    },
                    onError = {
                        binding.progressBar.visibility = View.GONE
                        if (it is ProtectedAccountException) {
                            // A ProtectedAccountException gets its own toast; every other error
                            // shows the generic error dialog.
                            VHXApplication.showToast(R.string.settings_option_delete_account_blocked_error)
                        } else {
                            OttDialog.newInstance()
                                .setTitle(R.string.item_details_generic_title_error)
                                .setMessage(R.string.item_details_generic_message_error)
                                .setPrimaryButton(R.string.general_ok_button)
                                .show(supportFragmentManager)
                        }
                    }
                ).addTo(compositeDisposable)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // Let the back dispatcher handle the navigation
                onBackPressedDispatcher.onBackPressed()
                // Returns false even though the press was handled; the back dispatcher has already
                // been asked to navigate.
                false
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        // Drops the pending delete request only when the activity goes, so a response that
        // arrives while it is in the background still hides the spinner and asks to sign out.
        compositeDisposable.clear()
        super.onDestroy()
    }
}
