/*
 * Shows a collection's detail controls: a watch button that either resumes or starts the
 * collection, plus trailer, My List and share buttons and an expandable description. Setting
 * `collection` resets the resume state, builds a per-collection API client and wires the views,
 * then `refresh` loads the playlist. Logged-in users try the resume list first and fall back to
 * the full item list when it is empty or fails; logged-out users go straight to the item list.
 * Either path stores videos in `watchPlaylist`, which the watch button passes to
 * `onActionListener`. Every Rx subscription goes into one CompositeDisposable that `dispose`
 * clears.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ExtraFile
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.item.getDescriptionHtml
import tv.vhx.api.models.item.getDescriptionPlainText
import tv.vhx.api.models.video.Video
import tv.vhx.branded.BrandedManager
import tv.vhx.branded.brandedProductApiClient
import tv.vhx.extension.debugLog
import tv.vhx.extension.asActivity
import tv.vhx.extension.lazyBind
import tv.vhx.controllers.UserController
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper
import tv.vhx.util.download.enforceProgressIsVisible
import tv.vhx.util.share.ShareIntentBuilder
import tv.vhx.util.ui.ExpandableTextView
import tv.vhx.util.ui.theme.ThemeManager

class CollectionDetailView : RelativeLayout {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * clear() rather than dispose() is used on this container, so the view can subscribe again
     * after a later collection assignment or refresh.
     */
    private val disposables = CompositeDisposable()

    private val aboutTextView: ExpandableTextView? by lazyBind(R.id.expandable_about)
    private val showLessText: TextView? by lazyBind(R.id.view_less_textview)
    private val watchButton: TextView? by lazyBind(R.id.collection_info_watch_button)
    private val progressBar: ProgressBar? by lazyBind(R.id.collection_info_watch_button_progress)
    private val trailerButton: TextView? by lazyBind(R.id.collection_info_trailer)
    private val myListButton: TextView? by lazyBind(R.id.collection_info_my_list)
    private val shareButton: TextView? by lazyBind(R.id.collection_info_share)

    /**
     * Read from UserController on every access; a null value makes toggleWatchlist report
     * PermissionRequired instead of changing the list.
     */
    private val myListManager: MyListManager? get() = UserController.myListManager

    /**
     * Receives watch, trailer and permission actions; with no listener set, those clicks do
     * nothing.
     */
    var onActionListener: ((ActionType) -> Unit)? = null
    var collection: Collection? = null
        set(value) {
            // The reset must happen before setupViews, because setupViews calls refresh and
            // setupForStartWatching skips loading while hasContinueWatching is still true from a
            // previous collection. A null value leaves the old views and client in place.
            field = value
            if (value != null) {
                hasContinueWatching = false
                watchPlaylist = null
                collectionApiClient = VimeoOTTApiClient.product(BrandedManager.brandedProduct).collection(value)
                setupViews(value)
            }
        }

    /**
     * Only a non-empty resume result sets this to true, which stops setupForStartWatching from
     * replacing the resume playlist.
     */
    private var hasContinueWatching: Boolean = false
    private var collectionApiClient: VimeoOTTApiClient.CollectionApiClient? = null
    /**
     * Stays null until a load delivers videos; onClickedWatchButton ignores taps until then.
     */
    private var watchPlaylist: List<Video>? = null

    init {
        // Inflation has to come first so the bound views used just below resolve to these
        // children.
        inflate(context, R.layout.collection_detail_view, this)

        watchButton?.setTextColor(ThemeManager.getTextColor(Branded.iasButtonColor))
        progressBar?.enforceProgressIsVisible(Branded.iasButtonColor)
    }

    /**
     * Each call adds new subscriptions without clearing earlier ones.
     */
    fun refresh() {
        if (VHXApplication.preferences.isLoggedIn)
            refreshCollectionInfoResumeLayout()
        else
            setupForStartWatching()
    }

    /**
     * Cancels pending loads and the My List state observer; the host should call this when the
     * view is torn down.
     */
    fun dispose() {
        disposables.clear()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // A new one-shot listener is added on each configuration change; it stays attached until a
        // layout pass actually changes the right edge.
        addOnLayoutChangeListener(object : OnLayoutChangeListener {

            //When the width changes, reassign the description so it is laid out again.
            override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                if (right != oldRight) {
                    collection?.let { setupDescription(it) }
                    v.removeOnLayoutChangeListener(this)
                }
            }
        })
    }

    /**
     * Runs on every collection assignment; click listeners are replaced, but a new My List
     * observer is added to disposables each time.
     */
    private fun setupViews(collection: Collection) {
        showLessText?.setOnClickListener { aboutTextView?.resetDescriptionView() }

        trailerButton?.let {
            // Example: a tablet with trailerId 42 shows the button, while a phone or a trailerId
            // of 0 hides it.
            it.isVisible = Device.type == Device.Type.TABLET && collection.trailerId > 0
            it.onClick(TimeUnit.SECONDS.toMillis(1)) { onActionListener?.invoke(ActionType.WatchTrailer) }
        }

        myListButton?.run {
            // Errors are swallowed, so the button keeps its previous selected state if the lookup
            // fails.
            myListManager?.isOnMyList(collection)?.observeOn(AndroidSchedulers.mainThread())?.subscribeBy(onError = {}) { isSelected = it }?.addTo(disposables)
            onClick(TimeUnit.SECONDS.toMillis(1)) { toggleWatchlist(collection) }
        }
        shareButton?.onClick(TimeUnit.SECONDS.toMillis(1)) {
            context.asActivity?.let { ShareIntentBuilder().buildForCollection(it, collection).show() }
        }

        //Adapt UI if different buttons have different text length.
        if (Device.type == Device.Type.PHONE) {
            // Example: with "My List" (7 chars) and "Share" (5 chars) visible, the other buttons
            // align to My List's baseline. The second list is not filtered by visibility, so
            // hidden buttons get the constraint too; with no visible buttons, maxBy returns null
            // and nothing changes.
            listOfNotNull(trailerButton, myListButton, shareButton)
                    .filter { it.isVisible }
                    .maxBy { it.text.length }
                    ?.let { baseButton ->
                        listOfNotNull(trailerButton, myListButton, shareButton)
                                .filter { it != baseButton }
                                .forEach {
                                    //Align the other buttons' text to the longest button's baseline.
                                    (it.layoutParams as? ConstraintLayout.LayoutParams)?.baselineToBaseline = baseButton.id
                                }
                    }

        }

        setupDescription(collection)

        watchButton?.onClick(TimeUnit.SECONDS.toMillis(1)) { onClickedWatchButton() }

        // Called last so the playlist loads only after the watch button's click handler is in
        // place.
        refresh()
    }

    private fun refreshCollectionInfoResumeLayout() {
        // observeOn comes before map, so the ascending sort by playState.timestamp runs on the
        // main thread. A non-empty result becomes the playlist; an empty result or an error falls
        // back to the start path.
        collectionApiClient?.let { api ->
            disposables.add(api.resume()
                    .observeOn(AndroidSchedulers.mainThread())
                    .map { itemListPage -> itemListPage.items.sortedBy { it.playState.timestamp } }
                    .subscribeBy(
                            onError = {
                                it.printStackTrace()
                                setupForStartWatching()
                            },
                            onSuccess = { resumeVideos ->
                                if (resumeVideos.firstOrNull() != null) {
                                    watchPlaylist = resumeVideos
                                    hasContinueWatching = true
                                    watchButton?.apply {
                                        setText(R.string.item_details_resume_watching_button)
                                        isVisible = true
                                    }

                                    // INVISIBLE rather than GONE keeps the spinner's layout space,
                                    // so the button does not shift.
                                    progressBar?.visibility = View.INVISIBLE

                                } else {
                                    setupForStartWatching()
                                }
                            }
                    )
            )
        }
    }

    private fun hideStartWatchingOption() {
        // Fades out over 300 ms, then hides the container and restores alpha to 1 so a later show
        // appears fully opaque.
        findViewById<View>(R.id.collection_watching_container)?.let { view ->
            view.animate().alpha(0f).setDuration(300).withEndAction {
                view.isVisible = false
                view.alpha = 1f
            }.start()
        }
    }

    private fun setupForStartWatching() {
        if (!hasContinueWatching) {
            // ExtraFile entries are removed, empty pages are dropped and repeated equal pages are
            // skipped. Passing true to observeOn delays errors until queued pages have been
            // delivered. Each page that reaches onNext replaces watchPlaylist, so the last page
            // wins.
            collectionApiClient?.let { api ->
                disposables.add(
                        api.items()
                                .map { videosListPage ->
                                    videosListPage.items.filter { it !is ExtraFile }
                                }
                                .filter { it.isNotEmpty() }
                                .distinct()
                                .flatMap {
                                    // Only the first element decides: a page like [Collection A,
                                    // Video B] is replaced by A's own items, and B is dropped.
                                    if (it.first() is Collection) {
                                        ((it.first() as? Collection)?.let { collection: Collection ->
                                            api.siteApiClient.collection(collection).items()
                                                    .map { videoListPage -> videoListPage.items }
                                                    .filter { videos -> videos.isNotEmpty() }
                                                    .distinct()
                                        } ?: Flowable.just(it))
                                    } else Flowable.just(it)
                                }
                                .observeOn(AndroidSchedulers.mainThread(), true)
                                .subscribeBy(
                                        onError = {
                                            debugLog("Error: ${it.message}")
                                            if (watchPlaylist.isNullOrEmpty()) hideStartWatchingOption()
                                        },
                                        onComplete = {
                                            if (watchPlaylist.isNullOrEmpty()) hideStartWatchingOption()
                                            else {
                                                watchButton?.isVisible = true
                                                progressBar?.visibility = View.INVISIBLE

                                            }
                                        },
                                        onNext = {
                                            watchPlaylist = it.filterIsInstance(Video::class.java)
                                            if (watchPlaylist.isNullOrEmpty()) hideStartWatchingOption() else {
                                                watchButton?.isVisible = true
                                                progressBar?.visibility = View.INVISIBLE
                                            }
                                        }
                                )
                )
            }
        }
    }

    /**
     * Returns null and does nothing while no playlist has loaded.
     */
    private fun onClickedWatchButton(): Unit? =
            watchPlaylist?.let { onActionListener?.invoke(ActionType.StartWatching(it)) }

    private fun toggleWatchlist(vhxListItem: Item) {
        // A missing manager means the user cannot keep a list, so the host is asked to handle
        // permission instead.
        val myListManager = myListManager ?: return run { onActionListener?.invoke(ActionType.PermissionRequired) }
        // The button's selected state decides the direction. Example: selected true triggers
        // removal, toSingle then emits false, and that value becomes the new selected state on
        // success.
        val wasOnMyList = myListButton?.isSelected == true
        val successMessageResourceId: Int
        val errorMessageResourceId: Int
        val manageListSingle = if (wasOnMyList) {
            successMessageResourceId = R.string.general_my_list_removed_message_text
            errorMessageResourceId = R.string.general_actions_my_list_remove_error
            myListManager.removeFromWatchlist(ItemContext(vhxListItem), Screen.COLLECTION_DETAIL)
        } else {
            successMessageResourceId = R.string.general_my_list_added_message_text
            errorMessageResourceId = R.string.general_actions_my_list_add_error
            myListManager.addToWatchlist(ItemContext(vhxListItem), Screen.COLLECTION_DETAIL)
        }.toSingle { !wasOnMyList }

        manageListSingle
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onSuccess = {
                            ToastHelper.showToast(context, successMessageResourceId)
                            myListButton?.isSelected = it
                        },
                        onError = {
                            ToastHelper.showToast(context, errorMessageResourceId)
                        }
                )
                .addTo(disposables)
    }

    private fun setupDescription(collection: Collection) {
        // Emptiness is judged on the plain-text form, so a description containing only markup
        // counts as empty.
        val isEmptyDescription = collection.getDescriptionPlainText().isEmpty()

        if (!isEmptyDescription) {
            aboutTextView?.setDescriptionHtml(collection.description)
        } else {
            findViewById<View>(R.id.collection_info_about_separator)?.isVisible = false
            aboutTextView?.isVisible = false
        }

        // Show-less appears only while the text is expanded and there is a description to
        // collapse.
        aboutTextView?.setOnViewStateChange { isExpanded ->
            showLessText?.isVisible = isExpanded && !isEmptyDescription
        }
    }

    /**
     * StartWatching carries the playlist to play; the two objects only signal a trailer request or
     * that My List needs a signed-in user.
     */
    sealed class ActionType {
        class StartWatching(val watchList: List<Item>) : ActionType()
        object WatchTrailer : ActionType()
        object PermissionRequired : ActionType()
    }
}

//Runs the action on click and keeps the view disabled for the given time to ignore repeated clicks.
private inline fun View.onClick(delayMillis: Long, crossinline action: () -> Unit) {
    setOnClickListener {
        // Disabling before running the action means taps during the delay are not delivered at
        // all.
        isEnabled = false
        postDelayed({ isEnabled = true }, delayMillis)
        action()
    }
}
