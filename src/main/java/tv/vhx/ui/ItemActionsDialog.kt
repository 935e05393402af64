/*
 * Shows a bottom sheet for one item, with a header row for the item and then one row per allowed
 * action. showFor turns controller actions into DialogAction values and stores only the item id, a
 * type code, the parent and the action identifiers in the fragment arguments. It then keeps the
 * selection callback as a plain field and shows the sheet. Once the view exists, loadArgs fetches
 * the item again by its type code on the io scheduler, builds an ItemOptionsAdapter and attaches
 * it to the list on the main thread. Tapping a row passes its DialogAction to the callback, which
 * maps it back to a controller action, and then dismisses the sheet.
 */
package tv.vhx.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.extractRealItem
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.controllers.ItemActionsController
import tv.vhx.controllers.access.AccessResult
import tv.vhx.extension.asActivity
import tv.vhx.extension.debugLog
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Device
import tv.vhx.util.download.manager.DLManager
import tv.vhx.util.download.resolveDownloadIconResource
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Bottom sheet dialog listing the available actions for an item
 */
class ItemActionsDialog : RoundedBottomSheetDialogFragment() {

    /**
     *  Listener callback when some [DialogAction] is selected
     */
    var onOptionSelectedCallback: ((DialogAction<*>) -> Unit)? = null

    /**
     * Holds the item-loading subscription from loadArgs so that onDestroy can cancel it and no
     * adapter is delivered to a destroyed fragment.
     */
    private var disposable: Disposable? = null

    /**
     * Read once when the fragment is constructed; every fetch in loadArgs and the my-list lookup
     * go through this client.
     */
    private val siteApiClient: VimeoOTTApiClient.SiteApiClient = BrandInteractor.siteApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs in onCreate, before onCreateDialog builds the dialog, so the theme applies to the
        // dialog that the superclass creates.
        setStyle(STYLE_NORMAL, R.style.BottomSheetDialogTheme)
    }

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        // A sheet restored after its screen was recreated has lost its callback, so no row could act.
        if (onOptionSelectedCallback == null) dismissAllowingStateLoss()
        // Attaches the layout to the container directly (attachToRoot true), so this method
        // returns nothing and loadArgs later finds the list by id under the fragment view.
        inflater.inflate(R.layout.playback_preferences_view, container, true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // loadArgs must run after the view exists, because its success handler looks up the
        // RecyclerView through view; if view is null by then, the adapter is simply not set.
        loadArgs()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Phones get a BottomSheetDialog with the no-shadow theme. Other devices get the
        // superclass dialog with its title feature removed, which must be requested before any
        // content is set on the window.
        if (Device.isPhone()) {
            return BottomSheetDialog(requireContext(), R.style.BottomSheetDialogNoShadowTheme)
        }
        return super.onCreateDialog(savedInstanceState).apply {
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels a fetch still in flight; after this the success handler never runs.
        disposable?.dispose()
    }

    /**
     * Does nothing when the fragment has no arguments, so the list stays empty.
     */
    private fun loadArgs() = arguments?.let { args ->

        val itemId = args.getLong(ITEM_ID_ARG_KEY)
        // A missing type key reads as 0, which is VIDEO_TYPE, so the item would be fetched as a
        // video.
        val itemType = args.getInt(ITEM_TYPE_ARG_KEY)
        // The parent is stored as a Parcelable and cast back here; a missing or null entry gives a
        // null parent for the ItemContext.
        val contextParent = args.getParcelable<Parcelable>(CONTEXT_PARENT_KEY) as ContextParent?
        val actionsAvailable = args.getIntArray(OPTIONS_ARG_KEY)?.map { actionValue ->
            DialogAction.fromIdentifier(actionValue)
        } ?: emptyList()

        // Picks the fetch by the type code written in showFor: 0 is video, 1 is collection, 3 is
        // live event. Every other code, including PURCHASE_TYPE (2), is fetched as a product.
        val itemSingle = if (itemType == VIDEO_TYPE) {
            siteApiClient.video(itemId).get()
        } else if (itemType == COLLECTION_TYPE) {
            siteApiClient.collection(itemId).get()
        } else if (itemType == LIVE_EVENT_TYPE) {
            // The live-event client returns a stream, and singleOrError turns it into a Single.
            // That Single fails if the stream completes empty or emits more than one item.
            val liveEventClient = siteApiClient.liveEvent(itemId)
            // Falls back to the remote copy when the local one can't be loaded
            liveEventClient.get(VimeoOTTApiClient.FetchPriorityStrategy.LOCAL)
                    .onErrorResumeNext(Function { _: Throwable ->
                        liveEventClient.get(VimeoOTTApiClient.FetchPriorityStrategy.REMOTE)
                    })
                    .singleOrError()
        } else {
            siteApiClient.product(itemId).get()
        }

        // The adapter is built on the io scheduler, so the download state is read there once;
        // later download changes are not reflected in the open sheet. The my-list Single is handed
        // over without being subscribed, and the adapter subscribes to it when it binds the MyList
        // row. A fetch error is only logged, so the sheet stays open with an empty list.
        disposable = itemSingle.flatMap { item ->
            Single.just(ItemOptionsAdapter(
                    itemContext = ItemContext(item, contextParent),
                    isOnMyListSingle = siteApiClient.collection(-2).contains(item),
                    downloadState = DLManager.getDownloadState(itemId),
                    availableOptions = actionsAvailable,
                    itemSelectedListener = { option ->
                        onOptionSelectedCallback?.invoke(option)
                        dismiss()
                    }
            ))
        }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(onError = {
                    args.debugLog("ERROR", it)
                }, onSuccess = { optionsPopupAdapter ->
                    view?.findViewById<RecyclerView>(R.id.preferences_list)?.let { recycler ->
                        recycler.adapter = optionsPopupAdapter
                    }
                })
    }

    /**
     * Row 0 is the item header and row n shows availableOptions[n - 1], so three options give four
     * rows. A tap on an option row calls itemSelectedListener with that row's DialogAction.
     */
    class ItemOptionsAdapter(
            private val itemContext: ItemContext<*>,
            private val isOnMyListSingle: Single<Boolean>,
            private val downloadState: Int,
            private val availableOptions: List<DialogAction<*>>,
            private val isOnlyInPreOrder: Boolean? = false,
            private val itemSelectedListener: (DialogAction<*>) -> Unit
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * One subscription is shared by the whole adapter. Only the MyList row assigns it, and
         * recycling any row disposes it, which can cancel a lookup that is still pending.
         */
        private var disposable: Disposable? = null

        companion object {
            /**
             * The view types are the layout resource ids themselves, so onCreateViewHolder can
             * inflate viewType directly without a second lookup.
             */
            private val HEADER = R.layout.collection_item_layout
            private val OPTION = R.layout.dialog_item_options_button
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == HEADER) {
                val viewHolderItem = VHXListItemHolder(parent.inflate(viewType))
                // Hides the header's own options button so the sheet cannot be opened again from
                // inside itself; onBindViewHolder hides it again after bind.
                viewHolderItem.itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                viewHolderItem
            } else {
                ActionViewHolder(parent.inflate(viewType))
            }
        }

        override fun getItemCount(): Int {
            // With no options there is no header either, so the list is completely empty rather
            // than showing a lone header.
            if (availableOptions.isEmpty()) return 0
            //We need to create an extra header view
            return availableOptions.size + 1
        }

        override fun getItemViewType(position: Int): Int {
            return when (position) {
                0 -> HEADER
                else -> OPTION
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Header
            if (holder is VHXListItemHolder) {
                holder.bind(itemContext)
                holder.itemView.findViewById<View>(R.id.collection_item_options).visibility = View.GONE
                return
            }

            // Popup options
            if (holder is ActionViewHolder) {
                // Subtracts one because the header takes position 0.
                val action = availableOptions[position - 1]
                with(holder.itemView) {
                    // The click is set before the row content is chosen; for MyList it is cleared
                    // below until membership is known.
                    onClick {
                        itemSelectedListener(action)
                    }
                }

                val menuOption =
                    when (action) {
                        is DialogAction.Share -> {
                            action.getMenuOption()
                        }
                        is DialogAction.MyList -> {
                            disposable?.dispose()
                            // A failed lookup shows the add option; the tap looks membership up
                            // again before it adds or removes.
                            disposable = isOnMyListSingle
                                    .onErrorReturnItem(false)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribeBy(onSuccess = { isOnMyList ->
                                        holder.bind(action.getMenuOption(isOnMyList))
                                        holder.itemView.onClick {
                                            itemSelectedListener(action)
                                        }
                                    })
                            // Runs after the subscribe call. Because the result is observed on the
                            // main thread, it is delivered later, so taps do nothing while the
                            // spinner shows. The success handler then binds the real option and
                            // restores the click.
                            holder.itemView.setOnClickListener(null)
                            action.getMenuOption(null)
                        }
                        is DialogAction.Download -> {
                            // When logged out the state is null, which falls to the plain download
                            // label in Download.getMenuOption.
                            action.getMenuOption(if (VHXApplication.preferences.isLoggedIn) {
                                downloadState
                            } else {
                                null
                            })
                        }
                        is DialogAction.Remove -> {
                            // The item is passed only to satisfy the type parameter; Remove builds
                            // the same option for any item.
                            action.getMenuOption(itemContext.item)
                        }
                        is DialogAction.SetReminder -> {
                            action.getMenuOption()
                        }
                    }
                holder.bind(menuOption)
            }
        }

        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            super.onViewRecycled(holder)
            // Disposes the shared my-list subscription whichever row is recycled, so a pending
            // lookup never binds into a reused holder.
            disposable?.dispose()
        }
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The three views are looked up once per holder and reused on every bind.
         */
        private val iconImageView = itemView.findViewById(R.id.dialog_item_options_button_icon) as ImageView
        private val labelTextView = itemView.findViewById(R.id.dialog_item_options_button_label) as TextView
        private val spinnerView = itemView.findViewById(R.id.dialog_item_spinner) as ProgressBar

        fun bind(menuDialogAction: DialogAction.MenuOption) {
            with(itemView) {
                // An icon id of -1 (MyList.SPINNER) shows the progress spinner instead of an icon.
                if (menuDialogAction.iconResourceId == -1) {
                    iconImageView.visibility = View.GONE
                    spinnerView.visibility = View.VISIBLE
                } else {
                    spinnerView.visibility = View.GONE
                    iconImageView.visibility = View.VISIBLE
                    iconImageView.setImageDrawable(
                        if (menuDialogAction.iconResourceId != 0) {
                            ThemeManager.getTintedDrawable(
                                context,
                                menuDialogAction.iconResourceId,
                                ThemeManager.getAttributeColor(context, R.attr.primaryTextColor)
                            )
                        } else {
                            null
                        }
                    )
                }
                labelTextView.text = menuDialogAction.title
            }
        }
    }

    /**
     * id holds a view id resource. identifier is the int written to the fragment arguments and
     * read back by fromIdentifier. T is the type of value each action needs to build its
     * MenuOption.
     */
    sealed class DialogAction<T> private constructor(val id: Int, val identifier: Int) {
        abstract fun getMenuOption(value: T): MenuOption

        companion object {
            /**
             * Maps 100, 101, 102 and 104 to their actions; any other int, including 103, becomes
             * Remove.
             */
            fun fromIdentifier(identifier: Int): DialogAction<*> {
                return when (identifier) {
                    MyList.identifier -> MyList
                    Download.identifier -> Download
                    Share.identifier -> Share
                    SetReminder.identifier -> SetReminder
                    else -> Remove
                }
            }
        }

        /**
         * Carries the icon to draw and the label; bind treats iconResourceId -1 as a spinner and 0
         * as no icon.
         */
        data class MenuOption(val iconResourceId: Int, val title: String)

        object MyList : DialogAction<Boolean?>(R.id.options_popup_my_list, 100) {
            const val SPINNER = -1

            /**
             * true gives the remove label with the on icon, and false gives the add label with the
             * off icon. null, used while membership is unknown, gives the spinner with the add
             * label.
             */
            override fun getMenuOption(value: Boolean?) = when (value) {
                true -> MenuOption(
                    R.drawable.ic_watchlist_on_light,
                    VHXApplication.getString(R.string.general_actions_remove_from_my_list_button)
                )
                false -> MenuOption(
                    R.drawable.ic_watchlist_off_light,
                    VHXApplication.getString(R.string.general_actions_add_to_my_list_button)
                )
                null -> MenuOption(
                    SPINNER,
                    VHXApplication.getString(R.string.general_actions_add_to_my_list_button)
                )
            }
        }

        object Share : DialogAction<Any>(R.id.options_popup_share, 102) {
            override fun getMenuOption(value: Any) =
                MenuOption(
                    R.drawable.ic_share_small_light,
                    VHXApplication.getString(R.string.general_actions_share_button)
                )

            /**
             * The value is ignored, so this overload passes the object itself just to satisfy the
             * Any parameter.
             */
            fun getMenuOption() = getMenuOption(this)
        }

        object Download :
                DialogAction<Int?>(R.id.options_popup_download, 101) {
            override fun getMenuOption(downloadState: Int?): MenuOption {
                // The unmet requirements are read fresh on every bind, so the label reflects the
                // download manager at bind time.
                val requirements = DLManager.getNotMetRequirements()

                // A null icon from the resolver becomes 0, which bind shows as an empty icon.
                val icon = resolveDownloadIconResource(downloadState, requirements) ?: 0
                // Network requirements not met
                val waitingWifi = (requirements and 3) != 0
                // For example, state 0 with a network requirement unmet shows the waiting-wifi
                // label, and state 0 without one shows stop. States 2 and 7 show stop, 3 shows
                // remove, and null or any other state shows download.
                val value = when (downloadState) {
                    // Queued
                    0 -> {
                        if (waitingWifi) {
                            VHXApplication.getString(R.string.library_offline_waiting_wifi_button)
                        } else {
                            VHXApplication.getString(R.string.library_offline_stop_download_button)
                        }
                    }
                    // Downloading, restarting
                    2, 7 -> {
                        VHXApplication.getString(R.string.library_offline_stop_download_button)
                    }
                    // Completed
                    3 -> {
                        VHXApplication.getString(R.string.general_remove_button)
                    }
                    else -> {
                        VHXApplication.getString(R.string.general_actions_download_button)
                    }
                }
                return MenuOption(icon, value)
            }
        }

        object Remove : DialogAction<Item>(R.id.options_popup_delete, 103) {
            /**
             * Ignores the item and always gives the close icon with the remove label.
             */
            override fun getMenuOption(value: Item) =
                MenuOption(
                    R.drawable.ic_close,
                    VHXApplication.getString(R.string.general_remove_button)
                )
        }

        object SetReminder : DialogAction<Any>(R.id.options_popup_reminder, 104) {
            override fun getMenuOption(value: Any) =
                MenuOption(
                    R.drawable.ic_calendar_light,
                    VHXApplication.getString(R.string.browse_featured_remind_me_button)
                )

            /**
             * Like Share, supplies itself as the ignored value.
             */
            fun getMenuOption() = getMenuOption(this)
        }
    }

    companion object {

        /**
         * Tag under which the sheet is added to the activity's fragment manager.
         */
        private const val ITEM_OPTIONS_DIALOG_KEY = "ItemOptionsDialog"
        private const val ITEM_ID_ARG_KEY = "ItemOptionsDialog.Item.Id"
        private const val CONTEXT_PARENT_KEY = "ItemOptionsDialog.ContextParent"
        private const val ITEM_TYPE_ARG_KEY = "ItemOptionsDialog.Item.Type"
        private const val OPTIONS_ARG_KEY = "ItemOptionsDialog.Options"

        /**
         * Type codes written by showFor and switched on in loadArgs; the two sides must use the
         * same numbers.
         */
        private const val VIDEO_TYPE = 0
        private const val COLLECTION_TYPE = 1
        private const val PURCHASE_TYPE = 2
        private const val LIVE_EVENT_TYPE = 3

        /**
         * Creates instance of the dialog and shows it.
         * @param context Context
         * @param itemContext ItemContext, item context for the dialog
         * @param withActions List<ItemActionsController.Action>, list of drawer actions types
         * @param onActionSelectedCallback (ItemActionsController.Action) -> Unit Listener for the clicks events.
         */
        fun showFor(
            context: Context,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action>,
            onActionSelectedCallback: (ItemActionsController.Action) -> Unit
        ): ItemActionsDialog {
            // Determine Item type
            val item = itemContext.item.extractRealItem()
            // Transform into Dialog actions
            val options = withActions.map {
                // The when covers every controller action; the callback below maps each
                // DialogAction back, so the two mappings must stay inverses.
                when (it) {
                    ItemActionsController.Action.MY_LIST -> DialogAction.MyList
                    ItemActionsController.Action.DOWNLOAD -> DialogAction.Download
                    ItemActionsController.Action.SHARE -> DialogAction.Share
                    ItemActionsController.Action.SET_REMINDER -> DialogAction.SetReminder
                    ItemActionsController.Action.REMOVE -> DialogAction.Remove
                }
            }

            // Returns the new dialog even when the context does not resolve to an
            // AppCompatActivity. In that case the sheet is never shown and only a
            // NullPointerException is logged to analytics.
            return ItemActionsDialog().apply {
                arguments = Bundle().apply {
                    // We need to recreate the Item again on the other side, let's send only the id then
                    putLong(ITEM_ID_ARG_KEY, item.id)
                    val itemType = when (item) {
                        is OttVideo -> VIDEO_TYPE
                        is Collection -> COLLECTION_TYPE
                        is LiveEvent -> LIVE_EVENT_TYPE
                        else -> PURCHASE_TYPE
                    }
                    // A null parent is stored as null.
                    putParcelable(CONTEXT_PARENT_KEY, itemContext.parent as Parcelable?)
                    // Stored as an int so loadArgs can choose the fetch without the item object.
                    putInt(ITEM_TYPE_ARG_KEY, itemType)
                    // Actions are stored by identifier, so their order in withActions is the row
                    // order in the sheet.
                    putIntArray(OPTIONS_ARG_KEY, options.map { it.identifier }.toIntArray())
                }
                // The callback lives only in this instance and not in the arguments; a sheet
                // restored by the system has none and is dismissed in onCreateCardView.
                onOptionSelectedCallback = { option ->
                    onActionSelectedCallback(when (option) {
                        is DialogAction.MyList -> ItemActionsController.Action.MY_LIST
                        is DialogAction.Download -> ItemActionsController.Action.DOWNLOAD
                        is DialogAction.Share -> ItemActionsController.Action.SHARE
                        is DialogAction.SetReminder -> ItemActionsController.Action.SET_REMINDER
                        is DialogAction.Remove -> ItemActionsController.Action.REMOVE
                    })
                }
                (context.asActivity as? AppCompatActivity)?.let { activity ->
                    this.show(activity.supportFragmentManager, ITEM_OPTIONS_DIALOG_KEY)
                } ?: AnalyticsClient.logException(NullPointerException())
            }
        }

        /**
         * Creates instance of the dialog, shows and handles selected actions.
         * @receiver Context
         * @param itemActionsController ItemActionsController
         * @param itemContext ItemContext, item context for the dialog
         * @param withActions List<ItemActionsController.Action>, list of drawer actions types
         * @param onAction (ItemActionsController.Action) -> Unit? Listener for the clicks events.
         * @param onAccessDenied (AccessResult.AccessDenied) -> Unit?, callback called when action is not allowed.
         */
        fun Context.showActionsDialog(
            itemActionsController: ItemActionsController,
            itemContext: ItemContext<*>,
            withActions: List<ItemActionsController.Action> = ItemActionsController.getUnlockedActions(itemContext),
            onAction: ((ItemActionsController.Action) -> Unit)? = null,
            onAccessDenied: ((AccessResult.AccessDenied) -> Unit)? = null
        ): ItemActionsDialog {
            // Every selection goes to handleAction with this same context and item context.
            // onAction is passed as the controller's onDismiss, and onAccessDenied is passed
            // through unchanged.
            return showFor(
                context = this,
                itemContext = itemContext,
                withActions = withActions
            ) { action ->
                itemActionsController.handleAction(
                        context = this,
                        action = action,
                        itemContext = itemContext,
                        onDismiss = onAction,
                        onAccessDenied = onAccessDenied
                )
            }
        }

    }
}
