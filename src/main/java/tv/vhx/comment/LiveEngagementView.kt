/*
 * A FrameLayout that shows a paged comment list with load-state footers, a header and a comment
 * box, or an age-restriction panel instead when user content is not allowed. Callers push a State
 * into render, which rebinds click handlers, forwards comment-box events as CommentsAction values
 * to the state's onAction callback, and builds a new ConcatAdapter only when the paging adapter
 * changes. Paging load states are collected in a coroutine scope created on attach and cancelled
 * on detach. That collection feeds the refresh and append footer adapters and the swipe-refresh
 * spinner.
 */
package tv.vhx.comment

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.paging.LoadState
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.SubscriptionPlatform
import tv.vhx.extension.roundHeaderCornersOnLandscape
import tv.vhx.ui.StatefulView
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter
import tv.vhx.util.adapters.pagination.LoadAdapterType

/**
 * Renders the base features of a live engagement view, such as chat, with state renderers.
 */
open class LiveEngagementView : FrameLayout, StatefulView<LiveEngagementView.State> {

    /**
     * Events sent out through State.onAction; RequestPermission carries the callback to run once
     * permission is granted.
     */
    sealed class CommentsAction {
        object Dismiss : CommentsAction()
        class Post(val content: String, val askAnonymously: Boolean = false) : CommentsAction()
        class RequestPermission(val onPermissionGranted: () -> Unit) : CommentsAction()
        object OpenSettings : CommentsAction()
        object OnSortAction : CommentsAction()
        object RequestUserName : CommentsAction()
    }

    /**
     * Snapshot passed to render; ugcAllowed decides between the comment area and the
     * age-restriction panel, and the adapter decides whether the list is rebuilt.
     */
    data class State(
        val title: String,
        val sortListTitle: String = "",
        val adapter: LiveCommentsPagingAdapter,
        val replyMode: Boolean = false,
        val isCommentBoxVisible: Boolean = true,
        val isNewButtonVisible: Boolean = false,
        val hasPermissionToComment: Boolean = false,
        val isPosting: Boolean = false,
        val isClosed: Boolean? = null,
        val isEmpty: Boolean? = null,
        val isAnonymousQuestionsDisabled: Boolean = false,
        val ugcAllowed: Boolean = false,
        val onAction: (CommentsAction) -> Unit = { }
    )

    /**
     * Null until the first attach, so a collection launched before then starts nothing;
     * onAttachedToWindow later starts it for whatever adapter is already set.
     */
    private var viewScope: CoroutineScope? = null
    /**
     * Holds at most one running load-state collection; each new one cancels the previous.
     */
    private var loadStateJob: Job? = null

    protected val titleLabel: TextView
    /**
     * Nullable because a layout may lack this view, in which case findViewById returns null and
     * the safe calls in render skip it.
     */
    protected val closeButton: ImageView?
    private val commentBox: CommentBox
    private val divider: View
    protected var refreshLayout: SwipeRefreshLayout
    protected var commentsList: RecyclerView
    protected var ageRestrictedLayout: LinearLayout
    protected var topBar: View
    protected var learnMoreButton: AppCompatTextView? = null

    /**
     * Latest onAction from render, exposed to subclasses; a no-op until the first render.
     */
    protected var actionHandler: ((CommentsAction) -> Unit) = { }

    constructor(context: Context) : super(context) {
        // getLayout runs here, during construction, and only checks the runtime type of this, so
        // subclasses get their own layout before their own fields are initialised.
        View.inflate(getContext(), getLayout(), this)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refreshLayout = findViewById(R.id.refresh_layout)
        titleLabel = findViewById(R.id.comments_title)
        closeButton = findViewById(R.id.comments_close_button)
        commentBox = findViewById(R.id.comment_box)
        divider = findViewById(R.id.divider)
        commentsList = findViewById(R.id.comment_list)
        topBar = findViewById(R.id.comment_top_bar)
        ageRestrictedLayout = findViewById(R.id.age_restricted_layout)
        findViewById<TextView>(R.id.age_restricted_message)?.let {
            // The account name shown in the age-verification message depends on whether the app
            // was installed from Amazon.
            val installer = if (VHXApplication.wasInstalledFromAmazon) SubscriptionPlatform.FIRE_TABLET.accountName else SubscriptionPlatform.ANDROID.accountName
            it.text = resources.getString(R.string.item_details_age_verification_message_text, installer)
        }
        learnMoreButton = findViewById(R.id.learn_more_button)
        // Pull-to-refresh reloads whichever paging adapter is currently inside the list's
        // ConcatAdapter, and does nothing before the first render has set one.
        refreshLayout.setOnRefreshListener {
            getInternalAttachedAdapter()?.refresh()
        }
    }

    /**
     * Same setup as the single-argument constructor, for inflation from XML attributes.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        View.inflate(getContext(), getLayout(), this)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refreshLayout = findViewById(R.id.refresh_layout)
        titleLabel = findViewById(R.id.comments_title)
        closeButton = findViewById(R.id.comments_close_button)
        commentBox = findViewById(R.id.comment_box)
        divider = findViewById(R.id.divider)
        commentsList = findViewById(R.id.comment_list)
        topBar = findViewById(R.id.comment_top_bar)
        ageRestrictedLayout = findViewById(R.id.age_restricted_layout)
        findViewById<TextView>(R.id.age_restricted_message)?.let {
            val installer = if (VHXApplication.wasInstalledFromAmazon) SubscriptionPlatform.FIRE_TABLET.accountName else SubscriptionPlatform.ANDROID.accountName
            it.text = resources.getString(R.string.item_details_age_verification_message_text, installer)
        }
        learnMoreButton = findViewById(R.id.learn_more_button)
        refreshLayout.setOnRefreshListener {
            getInternalAttachedAdapter()?.refresh()
        }
    }

    /**
     * Same setup as the single-argument constructor, with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        View.inflate(getContext(), getLayout(), this)
        layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        refreshLayout = findViewById(R.id.refresh_layout)
        titleLabel = findViewById(R.id.comments_title)
        closeButton = findViewById(R.id.comments_close_button)
        commentBox = findViewById(R.id.comment_box)
        divider = findViewById(R.id.divider)
        commentsList = findViewById(R.id.comment_list)
        topBar = findViewById(R.id.comment_top_bar)
        ageRestrictedLayout = findViewById(R.id.age_restricted_layout)
        findViewById<TextView>(R.id.age_restricted_message)?.let {
            val installer = if (VHXApplication.wasInstalledFromAmazon) SubscriptionPlatform.FIRE_TABLET.accountName else SubscriptionPlatform.ANDROID.accountName
            it.text = resources.getString(R.string.item_details_age_verification_message_text, installer)
        }
        learnMoreButton = findViewById(R.id.learn_more_button)
        refreshLayout.setOnRefreshListener {
            getInternalAttachedAdapter()?.refresh()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Create a new coroutine scope for this view
        viewScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        // The previous scope was cancelled on detach, so a re-attached view must restart
        // collection for the adapter it already holds.
        val attachedAdapter = getInternalAttachedAdapter()
        if (attachedAdapter != null) {
            observeLoadStateFlow(attachedAdapter)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Cancel the coroutine scope when the view is detached
        loadStateJob?.cancel()
        // Cancelling the scope also stops any job launched in it; a render while detached
        // therefore starts no collection until the next attach.
        viewScope?.cancel()
    }

    /**
     * Each call rebinds listeners so clicks reach the newest onAction. With ugcAllowed false, the
     * list is GONE and the age panel is shown, while the top bar, comment box and divider become
     * INVISIBLE and keep their space.
     */
    override fun render(state: State) {
        refreshLayout.visibility = if (state.ugcAllowed) { VISIBLE } else { GONE }
        ageRestrictedLayout.visibility = if (state.ugcAllowed) { GONE } else { VISIBLE }
        topBar.visibility = if (state.ugcAllowed) { VISIBLE } else { INVISIBLE }
        commentBox.visibility = if (state.ugcAllowed) { VISIBLE } else { INVISIBLE }
        divider.visibility = if (state.ugcAllowed) { VISIBLE } else { INVISIBLE }
        titleLabel.text = state.title
        closeButton?.setOnClickListener {
            state.onAction(CommentsAction.Dismiss)
        }
        closeButton?.visibility = if (state.replyMode) VISIBLE else GONE
        learnMoreButton?.setOnClickListener {
            state.onAction(CommentsAction.OpenSettings)
        }
        setupCommentBox(state)
        actionHandler = state.onAction

        // Skips the rebuild when the same adapter comes in again, so repeated renders don't
        // recreate the footers or register another data observer; setupAdapter must run first
        // because observeLoadStateFlow reads the new ConcatAdapter.
        if (getInternalAttachedAdapter() != state.adapter) {
            setupAdapter(state.adapter)
            observeLoadStateFlow(state.adapter)
        }
        // Corner rounding depends on orientation, so it is reapplied both here and on
        // configuration changes.
        topBar.roundHeaderCornersOnLandscape()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        topBar.roundHeaderCornersOnLandscape()
    }

    /**
     * Maps CommentBox actions onto CommentsAction; posts made here always use the default
     * askAnonymously of false, and the hint is always empty.
     */
    private fun setupCommentBox(state: LiveEngagementView.State) {
        commentBox.setState(
            CommentBox.State(
                isVisible = state.isCommentBoxVisible,
                hint = "",
                isEnabled = state.hasPermissionToComment,
                isReplying = state.replyMode,
                isPosting = state.isPosting,
                onAction = { action ->
                    when (action) {
                        is CommentBox.CommentBoxAction.Post -> {
                            state.onAction(LiveEngagementView.CommentsAction.Post(action.content))
                        }
                        is CommentBox.CommentBoxAction.RequestPermission -> {
                            state.onAction(LiveEngagementView.CommentsAction.RequestPermission(action.onPermissionGranted))
                        }
                        is CommentBox.CommentBoxAction.RequestUserName -> {
                            state.onAction(LiveEngagementView.CommentsAction.RequestUserName)
                        }
                    }
                },
            )
        )
    }

    @LayoutRes
    private fun getLayout(): Int = when {
        this is QnAView -> R.layout.qna_view
        this is LiveChatView -> R.layout.live_chat_view
        else -> R.layout.live_engagement_view
    }

    /**
     * Footer adapters are looked up inside the coroutine from the list's current ConcatAdapter.
     * collectLatest drops work for outdated states. The append footer always follows the append
     * state. While the swipe spinner is showing, the refresh state only turns the spinner off once
     * it is no longer Loading, and the refresh footer is not updated, so two refresh indicators
     * never appear together.
     */
    private fun observeLoadStateFlow(attachedAdapter: LiveCommentsPagingAdapter) {
        loadStateJob?.cancel()
        loadStateJob = viewScope?.launch {
            val concatAdapter: ConcatAdapter? = commentsList.adapter as? ConcatAdapter
            val appendAdapter = concatAdapter?.adapters?.filterIsInstance<DefaultLoadStateAdapter>()?.find {
                it.adapterType == LoadAdapterType.APPEND
            }
            val refreshAdapter = concatAdapter?.adapters?.filterIsInstance<DefaultLoadStateAdapter>()?.find {
                it.adapterType == LoadAdapterType.REFRESH
            }
            attachedAdapter.loadStateFlow.collectLatest { loadStates ->
                appendAdapter?.loadState = loadStates.append
                if (refreshLayout.isRefreshing) {
                    refreshLayout.isRefreshing = (loadStates.refresh is LoadState.Loading)
                } else {
                    refreshAdapter?.loadState = loadStates.refresh
                }
            }
        }
    }

    /**
     * Order in the ConcatAdapter is comments, refresh footer, then append footer.
     */
    private fun setupAdapter(adapter: LiveCommentsPagingAdapter) {
        val refreshStateAdapter = DefaultLoadStateAdapter(LoadAdapterType.REFRESH)
        val loadStateAdapter = DefaultLoadStateAdapter(LoadAdapterType.APPEND)

        commentsList.adapter = ConcatAdapter(adapter, refreshStateAdapter, loadStateAdapter)
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                // Only a single item inserted at the top, such as one new comment, scrolls the
                // list to the top; a page of 20 items inserted at 0 leaves the scroll position
                // alone.
                if (positionStart == 0 && itemCount == 1) {
                    commentsList.scrollToPosition(0)
                }
            }
        })
    }

    /**
     * Returns null when the list has no ConcatAdapter yet, for example before the first render.
     */
    private fun getInternalAttachedAdapter(): LiveCommentsPagingAdapter? {
        val concatAdapter: ConcatAdapter? = commentsList.adapter as? ConcatAdapter
        return concatAdapter?.adapters?.filterIsInstance<LiveCommentsPagingAdapter>()?.firstOrNull()
    }
}
