/*
 * Lays out the shared frame of every subscription step screen. At construction it inflates the TV
 * or mobile layout chosen by Device.type, binds the logo, title, description, progress bar and
 * content container, tints the text on TV, and then hands the container to createContentView.
 * Steps drive it through showLoading and hideLoading, which cross-fade the content with a delayed
 * progress bar, and on TV through showing and hiding the action buttons. Errors and messages
 * appear as toasts or dialogs.
 */
package tv.vhx.ui.subscription.stepviews

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentManager

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.connectivity.NetworkHelper

abstract class AbstractStepView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr) {

    companion object {
        const val MOBILE_LAYOUT = R.layout.subscription_step_view_layout
        const val TV_LAYOUT = R.layout.tv_subscription_step_view
    }

    /**
     * Set by showLoading and cleared by hideLoading; the delayed progress bar appears only if this
     * is still true when the delay ends.
     */
    var isLoading = false

    /**
     * Nullable because findViewById returns null when the inflated layout has no logo view.
     */
    protected val logoImageView: ImageView?
    val titleTextView: TextView
    val descriptionTextView: TextView

    val progressBar: ProgressBar?

    protected val contentView: ViewGroup

    abstract fun createContentView(container: ViewGroup)

    /**
     * Milliseconds that showLoading waits before fading in the progress bar; subclasses may change
     * it.
     */
    protected var loadingDelay: Long = 2_000

    init {
        // Inflated into this view, so the ids below resolve inside it; layoutResourceId is a
        // getter without a backing field, so it works here although declared later.
        View.inflate(context, layoutResourceId, this)
        logoImageView = findViewById(R.id.subscription_step_logo)
        titleTextView = findViewById(R.id.subscription_step_title)
        descriptionTextView = findViewById(R.id.subscription_step_description)
        progressBar = findViewById(R.id.subscription_progress_bar)
        contentView = findViewById(R.id.subscription_step_content)

        // The bar starts hidden and fully transparent so that showLoading can fade it in.
        progressBar?.alpha = 0f
        progressBar?.visibility = View.GONE

        val device = Device.type
        if (device == Device.Type.TV) {
            val color: Int
            // On TV, any tvIasGateTextColor other than black gets white text; black gets the light
            // theme's primary text color.
            if (Branded.tvIasGateTextColor != Color.BLACK) {
                color = VHXApplication.getColor(R.color.white)
            } else {
                color = VHXApplication.getColor(R.color.light_theme_primary_text_color)
            }

            titleTextView.setTextColor(color)
            descriptionTextView.setTextColor(color)
        }

        // Runs inside the superclass constructor, before a subclass's own property initializers,
        // so createContentView overrides must not rely on subclass fields being set yet.
        createContentView(contentView)
    }

    private val layoutResourceId: Int
        get() {
            val device = Device.type
            return when (device) {
                Device.Type.TV -> TV_LAYOUT
                else -> MOBILE_LAYOUT
            }
        }

    var logoDrawable: Drawable?
        get() = logoImageView?.drawable
        set(value) {
            // A non-null drawable is shown; null hides the logo.
            if (value is Drawable) {
                logoImageView?.let {
                    it.setImageDrawable(value)
                    it.visibility = View.VISIBLE
                }
            } else {
                logoImageView?.visibility = View.GONE
            }
        }

    var title: CharSequence?
        get() = titleTextView.text
        set(value) {
            titleTextView.text = value

            // On TV an empty title is hidden
            val device = Device.type
            // On any non-TV device the title stays visible even when null or blank.
            val visibility = if (device == Device.Type.TV && value.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            titleTextView.visibility = visibility
        }

    var description: CharSequence?
        get() = descriptionTextView.text
        set(value) {
            descriptionTextView.text = value

            val device = Device.type
            // Same rule as the title: hidden on TV when blank, always visible elsewhere.
            val visibility = if (device == Device.Type.TV && value.isNullOrBlank()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            descriptionTextView.visibility = visibility
        }

    val stepRootView: ConstraintLayout?
        get() = findViewById(R.id.subscription_step_root)

    val contentContainerView: RelativeLayout?
        get() = findViewById(R.id.subscription_step_container_content)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (Device.type == Device.Type.TV) {
            // Focus on attach lets remote navigation start inside the step.
            requestFocus()
        }
    }

    open fun showActionButtons() {
        // Only the TV layout fades its content; other layouts are left unchanged.
        if (layoutResourceId == R.layout.tv_subscription_step_view) {
            contentView.animate()
                    .alpha(1f)
                    .setDuration(300)
                    .withStartAction { contentView.visibility = View.VISIBLE }
                    .withEndAction { contentView.alpha = 1f }
                    .start()

            // Focus is requested in a posted runnable, after the current pass, and only if the
            // content lacks it.
            if (contentView.isFocused == false) {
                contentView.post {
                    contentView.requestFocus()
                }
            }
        }
    }

    open fun hideActionButtons(animate: Boolean = true, onEndAction: () -> Unit = {}) {
        // On the mobile layout nothing runs, including onEndAction, so updateActionButtons runs
        // neither its block nor showActionButtons there.
        if (layoutResourceId == R.layout.tv_subscription_step_view) {
            if (animate) {
                contentView.animate()
                        .alpha(0f)
                        .setDuration(300)
                        .withEndAction {
                            contentView.visibility = View.INVISIBLE
                            onEndAction.invoke()
                        }
                        .start()
            } else {
                // Without animation the content is hidden and the callback runs synchronously.
                contentView.alpha = 0f
                contentView.visibility = View.INVISIBLE

                onEndAction.invoke()
            }
        }
    }


    fun updateActionButtons(updateBlock: () -> Unit) = hideActionButtons {
        updateBlock.invoke()

        showActionButtons()
    }

    open fun showNetworkError() {
        // The chosen message separates connection trouble on an available network from no network
        // at all, based on NetworkHelper.
        val canPingTheNetwork = NetworkHelper.isNetworkAvailable(context)
        val message = if (canPingTheNetwork) {
            R.string.general_errors_connection_issue_message_error
        } else {
            R.string.general_no_connection_error
        }

        ToastHelper.showToast(context, message)
    }

    open fun showLoading() {
        isLoading = true
        // The content fades out over 300 ms and becomes invisible while keeping its place in the
        // layout.
        contentView.animate()
            .alpha(0f)
            .setDuration(300)
            .withEndAction { contentView.visibility = View.INVISIBLE }
            .start()

        // Example: with loadingDelay 2000, a hideLoading at 1500 ms clears isLoading so the bar
        // never fades in; a hideLoading at 2500 ms finds the bar showing and fades it out.
        postDelayed({
            if (isLoading) {
                progressBar?.run {
                    animate()
                            .alpha(1f)
                            .setDuration(300)
                            .withStartAction { visibility = View.VISIBLE }
                            .withEndAction { alpha = 1f }
                            .start()
                }
            }
        }, loadingDelay)
    }

    open fun hideLoading() {
        contentView.animate()
            .alpha(1f)
            .setDuration(300)
            .withStartAction { contentView.visibility = View.VISIBLE }
            .withEndAction { contentView.alpha = 1f }
            .start()

        // Ends INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        progressBar?.run {
            animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction { visibility = View.INVISIBLE }
                .start()
        }
        isLoading = false
    }

    open fun handleOwnAnimations(): Boolean = false

    fun showMessage(@StringRes messageResourceId: Int, fragmentManager: FragmentManager? = null, onDismissListener: ((DialogInterface) -> Unit)? = null) {
        // The full-screen TV dialog needs a fragment manager; without one, even a TV falls back to
        // the plain dialog.
        if (Device.type == Device.Type.TV && fragmentManager != null) {
            TvFullScreenDialog()
                .setTitle(messageResourceId)
                .setupCancelButton(R.string.general_ok_button)
                .setOnDismissListener(onDismissListener)
                .show(fragmentManager)
        } else {
            context?.apply {
                showDialogIfNotFinishing {
                    it.setMessage(VHXApplication.getString(messageResourceId))
                    it.setCancelable(true)
                    // The contact-support button appears only with the mobile layout.
                    if (layoutResourceId == R.layout.subscription_step_view_layout) {
                        it.setPositiveButton(getString(R.string.subscription_plans_help_notice_text, getString(R.string.general_contact_support_text))) { _, _ ->
                            VHXApplication.openZendeskActivityOrEmail(context)
                        }
                    }

                    it.setOnDismissListener(onDismissListener)
                    it.setNegativeButton(R.string.general_cancel_button, null)
                }
            }
        }
    }

    fun setTitle(@StringRes titleRes: Int) {
        // Goes through the title setter, so the TV rule for blank text applies.
        title = context.getString(titleRes)
    }

    fun setDescription(@StringRes descriptionRes: Int) {
        description = context.getString(descriptionRes)
    }
}
