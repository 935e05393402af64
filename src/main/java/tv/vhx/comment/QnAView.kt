/*
 * Shows the Q&A panel of a live engagement screen, filling its titles, close button, sort control,
 * comment box and question list from each State passed to render. Every user action, from the sort
 * control, close button or comment box, goes out through state.onAction rather than being handled
 * here. At construction it also listens for new questions from LiveEngagementFirebaseProvider and
 * disables pull-to-refresh. The paging adapter is wrapped with a load-state footer in a
 * ConcatAdapter, and internalAttachedAdapter reads it back so repeated renders with the same
 * adapter keep the existing wrapper.
 */
package tv.vhx.comment

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.api.models.live.QnA
import tv.vhx.extension.roundHeaderCornersOnLandscape
import tv.vhx.util.Device
import tv.vhx.util.adapters.pagination.DefaultLoadStateAdapter

class QnAView : LiveEngagementView {

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var sortListTitle: TextView? = findViewById(R.id.sort_list_title)
    private var sortListContainer: LinearLayout? = findViewById(R.id.sort_list_container)
    private val qNaCommentBox: QnACommentBox = findViewById(R.id.comment_box)
    private val imageContainer: LinearLayout = findViewById(R.id.image_container)

    init {
        // Only added questions have an effect: the list scrolls to position 0, so a new entry at
        // the top comes into view; changes and removals are ignored.
        LiveEngagementFirebaseProvider.addQnAEventListener(object : LiveEngagementFirebaseProvider.EventListener<QnA> {
            override fun onChildChanged(data: QnA?) = Unit
            override fun onChildRemoved(data: QnA?) = Unit

            override fun onChildAdded(data: QnA?) {
                commentsList.smoothScrollToPosition(0)
            }
        })

        refreshLayout.isEnabled = false
    }

    override fun render(state: State) {
        titleLabel.text = state.title
        sortListTitle?.text = state.sortListTitle

        closeButton?.setOnClickListener {
            state.onAction(CommentsAction.Dismiss)
        }
        closeButton?.isVisible = state.replyMode

        sortListContainer?.let { view ->
            val delayMillis = TimeUnit.SECONDS.toMillis(1)
            view.setOnClickListener {
                // On mobile, block repeated taps for a short while
                if (Device.isMobile()) {
                    // The tap is still forwarded below; only the next taps within 1000 ms are
                    // blocked, and on other devices every tap is forwarded.
                    view.isClickable = false
                    view.postDelayed({ view.isClickable = true }, delayMillis)
                }
                state.onAction(CommentsAction.OnSortAction)
            }
        }

        commentsList.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        setupCommentBox(state)

        topBar.roundHeaderCornersOnLandscape()

        actionHandler = state.onAction

        // Rebuilding only when the paging adapter differs keeps the same ConcatAdapter and footer
        // across renders; a new adapter gets a fresh footer and a fresh load-state listener.
        if (internalAttachedAdapter != state.adapter) {
            setupAdapter(state.adapter)
        }

        // isClosed is nullable and only true counts as closed, so null shows the list and hides
        // the image container, just like false.
        commentsList.isVisible = state.isClosed != true
        imageContainer.isVisible = state.isClosed == true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The header corners depend on orientation, so they are recomputed after each
        // configuration change.
        topBar.roundHeaderCornersOnLandscape()
    }

    private fun setupCommentBox(state: State) {
        qNaCommentBox.setState(
            CommentBox.State(
                isVisible = state.isCommentBoxVisible && state.isClosed != true,
                hint = "",
                isEnabled = state.hasPermissionToComment,
                isReplying = state.replyMode,
                isPosting = state.isPosting,
                isMentionButtonVisible = true,
                isSubmitButtonVisible = true,
                isAnonymousVisible = !state.isAnonymousQuestionsDisabled,
                onAction = { action ->
                    when (action) {
                        is CommentBox.CommentBoxAction.Post -> {
                            state.onAction(CommentsAction.Post(action.content, action.askAnonymously))
                        }

                        is CommentBox.CommentBoxAction.RequestPermission -> {
                            state.onAction(CommentsAction.RequestPermission(action.onPermissionGranted))
                        }

                        is CommentBox.CommentBoxAction.RequestUserName -> {
                            state.onAction(CommentsAction.RequestUserName)
                        }
                    }
                }
            )
        )
    }

    private fun setupAdapter(adapter: LiveCommentsPagingAdapter) {
        val footerAdapter = DefaultLoadStateAdapter()
        // Only the append state is forwarded, so loading and error rows appear after the last
        // item.
        adapter.addLoadStateListener { footerAdapter.loadState = it.append }
        commentsList.adapter = ConcatAdapter(adapter, footerAdapter)
    }

    /**
     * Null when the list has no ConcatAdapter or none of its adapters is a
     * LiveCommentsPagingAdapter; otherwise the first such adapter.
     */
    private val internalAttachedAdapter: LiveCommentsPagingAdapter?
        get() =
            (commentsList.adapter as? ConcatAdapter)
                ?.adapters
                ?.filterIsInstance<LiveCommentsPagingAdapter>()
                ?.firstOrNull()
}
