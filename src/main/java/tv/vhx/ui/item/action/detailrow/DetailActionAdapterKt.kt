/*
 * Supplies the selection flag, string resource and drawable resource that DetailActionAdapter's
 * bind applies to each cell. Download cells get their label and icon from the integer download
 * state, while every other action uses the extension functions on DetailAction.
 * DOWNLOAD_ACTIVE_STATES is shared with bind to decide progress-bar visibility.
 */
@file:JvmName("DetailActionAdapterKt")

package tv.vhx.ui.item.action.detailrow

import androidx.annotation.DrawableRes
import tv.vhx.R
import tv.vhx.controllers.ItemActionsController
import tv.vhx.util.download.manager.DLManager

/**
 * Drives both the content color and the selected background in bind; Download, Trailer and
 * Secondary are never shown as selected.
 */
internal fun DetailAction.isSelected(): Boolean = when (this) {
    is DetailAction.Like -> active
    is DetailAction.NotForMe -> active
    is DetailAction.MyList -> onList
    else -> false
}

/** Download states that show the progress bar. */
internal val DOWNLOAD_ACTIVE_STATES = setOf(2, 7, 0)

/**
 * The state 0 label is decided at bind time from DLManager, e.g. a result of 1 gives 1 and 3 = 1,
 * which is non-zero, so the waiting label shows.
 */
internal fun downloadLabelRes(state: Int): Int = when (state) {
    // Network requirement bits (3) not met: waiting for a suitable connection.
    0 -> if (DLManager.getNotMetRequirements() and 3 != 0)
        R.string.library_offline_waiting_wifi_button
    else R.string.library_offline_stop_download_button
    7, 2 -> R.string.library_offline_stop_download_button
    3 -> R.string.general_remove_button
    else -> R.string.general_actions_download_button
}

/**
 * Groups states the same way as DOWNLOAD_ACTIVE_STATES (0, 2 and 7 get the stop icon), so both
 * must change together.
 */
internal fun downloadIconRes(state: Int): Int = when (state) {
    0, 7, 2 -> R.drawable.ic_detail_stop
    3 -> R.drawable.ic_detail_close
    else -> R.drawable.ic_detail_download
}

/**
 * Only Like's label follows its state; MyList keeps the add label and signals onList through its
 * icon. The Secondary branch has no else, so a new Action value fails compilation here and in
 * iconRes.
 */
internal fun DetailAction.labelRes(): Int = when (this) {
    is DetailAction.Like -> if (active) R.string.general_actions_liked_button else R.string.general_actions_like_button
    is DetailAction.NotForMe -> R.string.general_actions_not_for_me_button
    is DetailAction.Download -> R.string.general_actions_download_button
    is DetailAction.MyList -> R.string.general_actions_add_to_my_list_button
    is DetailAction.Trailer -> R.string.general_actions_trailer_button
    is DetailAction.Secondary -> when (action) {
        ItemActionsController.Action.MY_LIST -> R.string.general_actions_add_to_my_list_button
        ItemActionsController.Action.DOWNLOAD -> R.string.general_actions_download_button
        ItemActionsController.Action.SHARE -> R.string.general_actions_share_button
        ItemActionsController.Action.SET_REMINDER -> R.string.browse_featured_remind_me_button
        ItemActionsController.Action.REMOVE -> R.string.general_remove_button
    }
}

@DrawableRes
internal fun DetailAction.iconRes(): Int = when (this) {
    is DetailAction.Like -> R.drawable.ic_rating_like_light
    is DetailAction.NotForMe -> R.drawable.ic_rating_notforme_light
    is DetailAction.Download -> R.drawable.ic_detail_download
    is DetailAction.MyList -> if (onList) R.drawable.ic_detail_mylist_check else R.drawable.ic_detail_mylist
    is DetailAction.Trailer -> R.drawable.ic_detail_trailer
    is DetailAction.Secondary -> when (action) {
        ItemActionsController.Action.MY_LIST -> R.drawable.ic_detail_mylist
        ItemActionsController.Action.DOWNLOAD -> R.drawable.ic_detail_download
        ItemActionsController.Action.SHARE -> R.drawable.ic_detail_share
        ItemActionsController.Action.SET_REMINDER -> R.drawable.ic_calendar_light
        ItemActionsController.Action.REMOVE -> R.drawable.ic_detail_close
    }
}
