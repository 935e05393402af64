/*
 * Performs the action a viewer picks from an item's options sheet, and lists which actions to
 * offer. getUnlockedActions picks them from the item's type, its coming-soon state and its parent.
 * handleAction runs one action and calls onAccessDenied with NotAuthenticated where a signed-in
 * user is needed. onDismiss follows share, reminder and download at once, but follows My List only
 * after the toggle succeeds.
 */
package tv.vhx.controllers

import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.isComingSoon
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.asActivity
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.share.ShareIntentBuilder

/** The actions of an item's options sheet, and what each does. [screen] names where they are taken for analytics. */
class ItemActionsController(private val screen: () -> Screen) {

    enum class Action { MY_LIST, DOWNLOAD, SHARE, SET_REMINDER, REMOVE }

    fun handleAction(
        context: Context,
        action: Action,
        itemContext: ItemContext<*>,
        onDismiss: ((Action) -> Unit)? = null,
        onAccessDenied: ((AccessResult.AccessDenied) -> Unit)? = null
    ) {
        val item = itemContext.item
        when (action) {
            // REMOVE runs the same toggle as MY_LIST: the manager's current answer decides whether
            // the item is added or removed.
            Action.MY_LIST, Action.REMOVE -> {
                // No list manager means no signed-in user. `?: Unit` lets the return be Unit when
                // onAccessDenied is null.
                UserController.myListManager ?: return onAccessDenied?.invoke(AccessResult.AccessDenied.NotAuthenticated) ?: Unit
                // Results come back on the main thread for the toasts. On an error the sheet is
                // not dismissed.
                MyListController(screen()).toggleWatchlist(itemContext).observeOn(AndroidSchedulers.mainThread()).subscribeBy(
                    onSuccess = { result ->
                        ToastHelper.showToast(context, if (result.isOnMyList()) R.string.general_my_list_added_message_text else R.string.general_my_list_removed_message_text)
                        onDismiss?.invoke(action)
                    },
                    onError = { ToastHelper.showToast(context, R.string.general_actions_my_list_add_error) }
                )
            }
            // Sharing needs an Activity context, but onDismiss runs either way.
            Action.SHARE -> context.asActivity?.let { ShareIntentBuilder().buildForCollection(it, item).show() }.also { onDismiss?.invoke(action) }
            Action.SET_REMINDER -> {
                // Only a Video with a coming-soon date gets a reminder. Anything else returns
                // without dismissing.
                val start = (item as? Video)?.comingSoonAt?.time ?: return
                context.startActivity(Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                    .putExtra(CalendarContract.Events.TITLE, item.title)
                    .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start))
                onDismiss?.invoke(action)
            }
            // As the sheet labels it: download, stop a queued one, remove a completed one; DLManager.pause toggles a running
            // one ("Stop download") to paused and a paused one ("Download") back to running; a stopped or failed one starts over.
            Action.DOWNLOAD -> {
                val videoId = (item as? Video)?.id ?: return
                if (!VHXApplication.preferences.isLoggedIn) return onAccessDenied?.invoke(AccessResult.AccessDenied.NotAuthenticated) ?: Unit
                DLManager.isToastAllowed = true
                // The state is read off the main thread, and the chosen call runs there too. Any
                // state value not listed enqueues a fresh download.
                Single.fromCallable { DLManager.getDownloadState(videoId) }.subscribeOn(Schedulers.io()).subscribeBy { state ->
                    when (state) {
                        0 -> DLManager.stop(videoId)
                        1, 2 -> DLManager.pause(videoId)
                        3 -> DLManager.cancelSync(videoId)
                        4 -> DLManager.reDownload(videoId)
                        else -> DLManager.enqueue(videoId)
                    }
                }
                // Dismisses at once, before the state has been read.
                onDismiss?.invoke(action)
            }
        }
    }

    companion object {
        /** The actions offered for the item: My List (Remove inside My List), Share, and a reminder for what is coming soon. */
        fun getUnlockedActions(itemContext: ItemContext<*>): List<Action> {
            val item = itemContext.item
            // listOfNotNull drops the null slots. A released Video outside My List offers MY_LIST,
            // DOWNLOAD and SHARE. A coming-soon Video inside it offers REMOVE, SHARE and
            // SET_REMINDER. A Collection offers MY_LIST and SHARE.
            return listOfNotNull(
                when {
                    // Other item types get no list action but can still be shared.
                    item !is Video && item !is Collection && item !is LiveEvent -> null
                    itemContext.parent?.id == MY_LIST_ID -> Action.REMOVE
                    else -> Action.MY_LIST
                },
                Action.DOWNLOAD.takeIf { item is Video && !item.isComingSoon },
                Action.SHARE,
                Action.SET_REMINDER.takeIf { item is Video && item.isComingSoon }
            )
        }

        private const val MY_LIST_ID = -2L
    }
}
