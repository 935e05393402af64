package tv.vhx.dialog

import androidx.fragment.app.Fragment
import java.util.Date
import tv.vhx.R
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.util.DateUtils

/* The TV's message screens for content that can't be watched (yet), shown over a details screen. */

private fun Fragment.message(title: String, message: String = "") =
    TvFullScreenDialog.newInstance(title, message).setupCancelButton(R.string.general_ok_button)

fun Fragment.showGeoBlockedError(onDismiss: () -> Unit) =
    message(getString(R.string.video_player_errors_geoblocked_message_error))
        .setOnDismissListener { onDismiss() }
        .show(childFragmentManager)

fun Fragment.showCouldNotLoadContentError(onDismiss: () -> Unit) =
    message(getString(R.string.general_content_load_title_error), getString(R.string.general_content_failed_to_load_message_tv_error))
        .setOnDismissListener { onDismiss() }
        .show(childFragmentManager)

/** A live event that has not started: tells when it starts, if known. */
fun Fragment.showLiveEventContentNotAvailable(scheduledAt: Date?) =
    message(
        getString(R.string.item_details_live_event_not_started_title_text),
        scheduledAt?.let { getString(R.string.item_details_live_event_starts_at_text, DateUtils.getFormattedDateTime(it, true)) }.orEmpty(),
    ).show(childFragmentManager)

/** A pre-ordered title that is not released: tells when it will be, if known. */
fun Fragment.showPreOrderContentNotAvailable(releaseDate: String?) =
    message(
        getString(R.string.item_details_pre_order_not_available_title_text),
        releaseDate?.let { getString(R.string.item_details_pre_order_available_on_text, it) }.orEmpty(),
    ).show(childFragmentManager)

fun Fragment.getViewPurchaseOptionsDialog(): TvFullScreenDialog =
    message(getString(R.string.item_details_purchase_options_title_text), getString(R.string.item_details_purchase_options_message_text))

fun Fragment.getSubscriptionExpiredDialog(): TvFullScreenDialog =
    message(getString(R.string.item_details_subscription_expired_title_text), getString(R.string.item_details_subscription_expired_message_text))

fun Fragment.getHowToWatchDialog(): TvFullScreenDialog =
    message(getString(R.string.item_details_how_to_watch_title_text), getString(R.string.item_details_how_to_watch_message_text))

fun Fragment.getHowToUpgradeDialog(): TvFullScreenDialog =
    message(getString(R.string.item_details_how_to_upgrade_title_text), getString(R.string.item_details_how_to_upgrade_message_text))
