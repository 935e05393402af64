/*
 * The first read of `joined`, from a signed-in render's permission check or a view's await, starts
 * `join` in the view lifecycle's scope, and both views share that one result. Each view renders at
 * once without comment permission and registers a provider listener that refreshes its paging
 * adapter. Only after a true join does a view render again and collect pages of twenty. A post
 * re-renders the view with a posting flag until the provider answers. When the view lifecycle is
 * destroyed, the provider's listeners are cleared and the room is left.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.paging.Pager
import androidx.paging.PagingConfig
import kotlin.coroutines.resume
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.live.LiveChatMessage
import tv.vhx.api.models.live.LiveEngagementAuthResponse
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.QnA
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.comment.LiveCommentsPagingAdapter.Action
import tv.vhx.comment.LiveCommentsPagingAdapter.CommentItem
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.util.ToastHelper
import tv.vhx.video.VideoDetailFragment

/**
 * A live event's engagement room on the video page: joins it once (credentials from the API server, then the Firebase
 * sign-in) and drives its chat and Q&A views; leaves it with the page.
 */
class LiveEngagementRoom(private val fragment: Fragment, private val liveEventId: Long) {

    /**
     * Read at construction, so the fragment's view must already exist. Its lifecycleScope cancels
     * the join and the page collection when the view is destroyed.
     */
    private val owner = fragment.viewLifecycleOwner
    private val provider = LiveEngagementFirebaseProvider
    /**
     * One Deferred serves both views, so the credential request is sent once, and `async` starts
     * as soon as `lazy` creates it. A failed or empty request completes it with false rather than
     * an exception, and that result stays for this object.
     */
    private val joined: Deferred<Boolean> by lazy { owner.lifecycleScope.async { join() } }

    init {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                provider.clearEventListeners()
                provider.leaveRoom()
            }
        })
    }

    private val signedIn get() = VHXApplication.preferences.isLoggedIn

    private suspend fun join(): Boolean {
        if (!signedIn) return false
        // Bridges the Retrofit callback into the coroutine. An unsuccessful response has a null
        // body and a failure resumes with null, so both end in false through the elvis.
        val credentials = suspendCancellableCoroutine<LiveEngagementAuthResponse?> { continuation ->
            BrandInteractor.siteApiClient.liveEvent(liveEventId).getEngagementRoomCredentials(VHXApplication.preferences.userName.orEmpty(),
                object : Callback<LiveEngagementAuthResponse> {
                    override fun onResponse(call: Call<LiveEngagementAuthResponse>, response: Response<LiveEngagementAuthResponse>) =
                        continuation.resume(response.body())

                    override fun onFailure(call: Call<LiveEngagementAuthResponse>, t: Throwable) = continuation.resume(null)
                })
        } ?: return false
        // The provider is configured only once credentials are in hand. The true result is what
        // turns on comment permission and paging in both views.
        provider.configure(credentials)
        return true
    }

    /**
     * Handles the actions both views share; each view handles Post itself. A permission request
     * goes through VideoDetailFragment's authorized-action flow and does nothing under any other
     * fragment.
     */
    private fun onCommonAction(action: LiveEngagementView.CommentsAction) {
        when (action) {
            is LiveEngagementView.CommentsAction.RequestPermission ->
                (fragment as? VideoDetailFragment)?.dispatchAuthorizedAction(VideoDetailFragment.AuthorizedAction.COMMENT)
            is LiveEngagementView.CommentsAction.RequestUserName -> askUserName(fragment.requireContext())
            else -> Unit
        }
    }

    /** Asks the name others see next to the viewer's messages. */
    private fun askUserName(context: Context) {
        // Input is trimmed, and blank input keeps the current name; "  host " is saved as "host".
        val field = EditText(context)
        AlertDialog.Builder(context).setTitle(R.string.live_display_name_title).setView(field)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                field.text.toString().trim().takeIf { it.isNotEmpty() }?.let {
                    // Stored in preferences, which `join` sends with the credential request, and
                    // pushed to the provider for the joined room.
                    VHXApplication.preferences.userName = it
                    provider.updateUserName(it)
                }
            }.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * Ignores what changed: any added, changed or removed child makes the adapter reload its pages
     * from a new paging source.
     */
    private fun <T> refreshing(adapter: LiveCommentsPagingAdapter) = object : LiveEngagementFirebaseProvider.EventListener<T> {
        override fun onChildAdded(data: T?) = adapter.refresh()
        override fun onChildChanged(data: T?) = adapter.refresh()
        override fun onChildRemoved(data: T?) = adapter.refresh()
    }

    fun chatView(context: Context): LiveChatView {
        val view = LiveChatView(context)
        // The adapter is lateinit because its own callback refreshes it on Retry, and that
        // callback can only run after the assignment.
        lateinit var adapter: LiveChatPagingAdapter
        adapter = LiveChatPagingAdapter { action ->
            when (action) {
                is Action.OptionsSelected -> showChatOptions(context, action.comment)
                is Action.Retry -> adapter.refresh()
                else -> Unit
            }
        }
        // Builds a fresh State on each call. The signedIn check comes first, so a signed-out
        // render does not read `joined`. getCompleted is reached only after isCompleted, since it
        // throws on an unfinished Deferred.
        fun render(posting: Boolean = false): Unit = view.render(LiveEngagementView.State(
            title = context.getString(R.string.live_chat_tab_title), adapter = adapter, ugcAllowed = true, isPosting = posting,
            hasPermissionToComment = signedIn && joined.isCompleted && joined.getCompleted(),
            onAction = { action ->
                if (action is LiveEngagementView.CommentsAction.Post) {
                    // Shows the posting state until the send answers. The callback re-renders with
                    // posting off whatever the outcome, and a toast reports a failure.
                    render(posting = true)
                    LiveEngagementFirebaseProvider.FirebaseLiveChat.post(action.content) { ok, _ ->
                        render()
                        if (!ok) ToastHelper.showToast(context, R.string.comments_action_failed_text)
                    }
                } else onCommonAction(action)
            }))
        render()
        // Registered before the join finishes, so early events may refresh an adapter that has no
        // pages yet.
        provider.addChatEventListener(refreshing<LiveChatMessage>(adapter))
        owner.lifecycleScope.launch {
            if (!joined.await()) return@launch
            render()
            // collectLatest drops a PagingData still being submitted when a newer one arrives.
            // Collection lasts until the view lifecycle's scope is cancelled.
            Pager(PagingConfig(pageSize = 20)) { LiveChatPagingSource() }.flow.collectLatest(adapter::submitData)
        }
        return view
    }

    /**
     * Delete goes to the provider and Copy puts the message text on the clipboard; other options
     * do nothing. The sheet is shown with the child fragment manager, so it belongs to this
     * fragment.
     */
    private fun showChatOptions(context: Context, comment: LiveComment) {
        LiveChatOptionsBottomSheetDialog(comment, fragment.childFragmentManager).apply {
            itemSelectedListener = { option ->
                when (option) {
                    is CommentOptionsBottomSheetDialog.CommentOption.Delete -> LiveEngagementFirebaseProvider.FirebaseLiveChat.deleteChat(option.comment)
                    is CommentOptionsBottomSheetDialog.CommentOption.Copy ->
                        context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("message", option.comment.content))
                    else -> Unit
                }
            }
        }.show()
    }

    fun qnaView(context: Context): QnAView {
        val view = QnAView(context)
        lateinit var adapter: LiveCommentsPagingAdapter
        // Toggles the viewer's vote from the flag on the bound comment: true removes it, while
        // false or null adds one. A question without a key is skipped. The refresh afterwards
        // brings the new count and flag.
        fun vote(comment: LiveComment) {
            val questionId = comment.key ?: return
            owner.lifecycleScope.launch {
                if (comment.userVoted == true) LiveEngagementFirebaseProvider.FireBaseQnA.removeVote(questionId) else LiveEngagementFirebaseProvider.FireBaseQnA.vote(questionId)
                adapter.refresh()
            }
        }
        // Subclassed so that each bind of a QnAComment wires its thumbs-up button to `vote`. Other
        // items, and holders without the button, get no listener.
        adapter = object : LiveCommentsPagingAdapter({ action -> if (action is Action.Retry) adapter.refresh() }) {
            override fun onBindViewHolder(holder: LiveCommentViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                (getItem(position) as? CommentItem.QnAComment)?.let { item -> holder.thumbsUpButton?.setOnClickListener { vote(item.comment) } }
            }
        }
        // isClosed is passed in because only `update` learns it. A Post from the view keeps the
        // isClosed of the render that built its State.
        fun render(isClosed: Boolean?, posting: Boolean = false) {
            view.render(LiveEngagementView.State(
                title = context.getString(R.string.live_qna_tab_title), sortListTitle = context.getString(R.string.live_qna_sort_title),
                adapter = adapter, ugcAllowed = true, isPosting = posting, isClosed = isClosed,
                hasPermissionToComment = signedIn && joined.isCompleted && joined.getCompleted(),
                onAction = { action ->
                    if (action is LiveEngagementView.CommentsAction.Post) {
                        render(isClosed, posting = true)
                        owner.lifecycleScope.launch {
                            // Re-renders and refreshes whether or not the question went up; only a
                            // non-null error shows the toast.
                            LiveEngagementFirebaseProvider.FireBaseQnA.postQuestion(action.content, action.askAnonymously) { _, e ->
                                render(isClosed)
                                adapter.refresh()
                                if (e != null) ToastHelper.showToast(context, R.string.comments_action_failed_text)
                            }
                        }
                    } else onCommonAction(action)
                }))
        }
        render(isClosed = null)
        // A session opened, changed or closed by the event's host: the list and whether it is open follow.
        fun update() = owner.lifecycleScope.launch {
            // No session counts as closed, and so does state "closed". Any other state, such as
            // "open", renders isClosed false.
            render(isClosed = LiveEngagementFirebaseProvider.FireBaseQnA.getQnA().let { it == null || it.state == "closed" })
            adapter.refresh()
        }
        provider.addQnAEventListener(object : LiveEngagementFirebaseProvider.EventListener<QnA> {
            override fun onChildAdded(data: QnA?) { update() }
            override fun onChildChanged(data: QnA?) { update() }
            override fun onChildRemoved(data: QnA?) { update() }
        })
        owner.lifecycleScope.launch {
            if (!joined.await()) return@launch
            update()
            Pager(PagingConfig(pageSize = 20)) { QnAPagingSource() }.flow.collectLatest(adapter::submitData)
        }
        return view
    }
}
