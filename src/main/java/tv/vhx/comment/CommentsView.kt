/*
 * Lists a video's comments and turns what the viewer does to them into view-model calls. Each
 * Holder reports taps as CommentAction values to the adapter's callback. The callback sends a
 * Select to the host and every other action to handleCommentAction, which calls CommentsViewModel.
 * Changes come back through the view model's flows as new PagingData, which the adapter diffs by
 * id. CommentsView.bind uses the fragment's viewLifecycleOwner, so it must run while the
 * fragment's view exists.
 */
package tv.vhx.comment

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.paging.LoadState
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Date
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.api.models.video.comment.ReactionType
import tv.vhx.extension.inflate
import tv.vhx.ui.AvatarView
import tv.vhx.util.ToastHelper
import tv.vhx.util.time.ReadableRelativeTimeSpan

/** A comment's text as shown in a list. */
fun formattedContent(comment: LiveComment): CharSequence = comment.content.trim()

/** What the viewer did to a comment row. */
sealed class CommentAction(val item: CommentViewModelItem) {
    // A tap on the row itself.
    class Select(item: CommentViewModelItem) : CommentAction(item)
    class Like(item: CommentViewModelItem) : CommentAction(item)
    // anchor is the view the reaction picker is placed against.
    class React(item: CommentViewModelItem, val anchor: View) : CommentAction(item)
    class Reaction(item: CommentViewModelItem, val type: ReactionType) : CommentAction(item)
    class Options(item: CommentViewModelItem) : CommentAction(item)
}

/** Does [action] through the video's comments; [onChanged] runs once the server has taken a change. */
fun Fragment.handleCommentAction(viewModel: CommentsViewModel, action: CommentAction, onChanged: () -> Unit = {}) {
    val item = action.item
    // A detached fragment has no context, and the action is dropped.
    val context = context ?: return
    // Runs block in the view lifecycle. A true result calls onChanged; a false one shows the
    // failure toast.
    fun run(block: suspend () -> Boolean) = viewLifecycleOwner.lifecycleScope.launch {
        if (block()) onChanged() else ToastHelper.showToast(context, R.string.comments_action_failed_text)
    }
    // Signed out, likes and reactions do nothing. Options still open, but with the own-comment and
    // block choices off.
    val signedIn = VHXApplication.preferences.isLoggedIn
    when (action) {
        is CommentAction.Select -> Unit
        is CommentAction.Like -> if (signedIn) run { viewModel.toggleLike(item) }
        is CommentAction.Reaction -> if (signedIn) run { viewModel.toggleReaction(item, action.type) }
        is CommentAction.React -> if (signedIn) CommentReactionPicker.show(action.anchor) { type -> run { viewModel.toggleReaction(item, type) } }
        is CommentAction.Options -> CommentOptions.show(
            childFragmentManager,
            isOwnComment = signedIn && item.comment.customer.id == VHXApplication.preferences.userId,
            authorName = item.comment.customer.userName,
            canBlock = signedIn,
            isBlocked = item.isBlocked,
            onCopy = {
                context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("comment", item.comment.content))
                ToastHelper.showToast(context, R.string.comments_copied_text)
            },
            onDelete = { run { viewModel.delete(item) } },
            onReport = { run { viewModel.report(item).also { if (it) ToastHelper.showToast(context, R.string.comments_reported_text) } } },
            onBlock = { viewModel.setBlocked(item, true); onChanged() },
            onUnblock = { viewModel.setBlocked(item, false); onChanged() }
        )
    }
}

/**
 * Pages comment rows. Rows are matched by id and redrawn when the item is no longer equal, so a
 * new like count rebinds only that row.
 */
class CommentsAdapter(private val onAction: (CommentAction) -> Unit) :
    PagingDataAdapter<CommentViewModelItem, CommentsAdapter.Holder>(object : DiffUtil.ItemCallback<CommentViewModelItem>() {
        override fun areItemsTheSame(oldItem: CommentViewModelItem, newItem: CommentViewModelItem) = oldItem.id == newItem.id
        override fun areContentsTheSame(oldItem: CommentViewModelItem, newItem: CommentViewModelItem) = oldItem == newItem
    }) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent.inflate(R.layout.comment_item))

    // getItem returns null for placeholder positions, and those rows stay unbound.
    override fun onBindViewHolder(holder: Holder, position: Int) {
        getItem(position)?.let { holder.bind(it, onAction) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        private val avatar: AvatarView = view.findViewById(R.id.comment_avatar)
        private val user: TextView = view.findViewById(R.id.comment_user)
        private val content: TextView = view.findViewById(R.id.comment_content)
        private val info: TextView = view.findViewById(R.id.comments_amount)
        private val like: ThumbsUpButton = view.findViewById(R.id.thumbs_up)
        private val reactions: LinearLayout = view.findViewById(R.id.comment_reactions)
        private val react: View = view.findViewById(R.id.comment_react)
        private val adminLike: AvatarView = view.findViewById(R.id.comment_admin_like)
        private val options: View = view.findViewById(R.id.comment_options)
        /**
         * The padding is read once from the inflated layout. A reply's fourfold indent is taken
         * from it, so recycling rows does not make the indent grow.
         */
        private val startPadding = view.paddingStart

        fun bind(item: CommentViewModelItem, onAction: (CommentAction) -> Unit) {
            val comment = item.comment
            val resources = itemView.resources
            // A blocked author's name and text are replaced with placeholder strings.
            user.text = if (item.isBlocked) resources.getString(R.string.item_details_comments_blocked_user) else comment.customer.userName
            content.text = if (item.isBlocked) resources.getString(R.string.item_details_comments_blocked_comment) else comment.content
            avatar.setInitialsFromString(comment.customer.userName)
            avatar.loadAvatarFromUrl(comment.customer.avatar.small)
            itemView.setPaddingRelative(if (item.isReply) startPadding * 4 else startPadding, itemView.paddingTop, itemView.paddingEnd, itemView.paddingBottom)
            // The info line joins the time since posting with, for top-level comments only, the
            // reply count (when above zero) and the reply label, separated by " • ".
            info.text = buildList {
                add(timeSince(comment.createdAt))
                if (!item.isReply && item.replyCount > 0) add(resources.getString(
                    if (item.replyCount == 1) R.string.item_details_comments_replies_count_text else R.string.item_details_comments_replies_count_plural_text, item.replyCount))
                if (!item.isReply) add(resources.getString(R.string.item_details_comments_reply_button))
            }.joinToString(" • ")
            like.setCount(item.likeCount.toLong())
            like.setSelectedBackground(item.liked)
            like.setOnClickListener { onAction(CommentAction.Like(item)) }
            // The button's first child gets the same listener, so a tap on it also likes.
            like.getChildAt(0)?.setOnClickListener { onAction(CommentAction.Like(item)) }
            // Chips are rebuilt on every bind because a recycled row may still hold another
            // comment's chips.
            reactions.removeAllViews()
            item.reactionChips.forEach { chip ->
                reactions.addView(TextView(itemView.context).apply {
                    text = "${chip.type.glyph} ${chip.count}"
                    setBackgroundResource(R.drawable.pill_background)
                    // The viewer's own reactions are selected and opaque; the rest are drawn at
                    // 70% alpha.
                    isSelected = chip.type in item.viewerReactions
                    alpha = if (isSelected) 1f else 0.7f
                    // The padding is 10dp across and a third of that top and bottom. At density
                    // 2.0, pad is 20px and the vertical padding is 6px.
                    val pad = (10 * resources.displayMetrics.density).toInt()
                    setPadding(pad, pad / 3, pad, pad / 3)
                    setOnClickListener { onAction(CommentAction.Reaction(item, chip.type)) }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    marginStart = (6 * resources.displayMetrics.density).toInt()
                })
            }
            react.setOnClickListener { onAction(CommentAction.React(item, it)) }
            // Shown only when the item has an admin avatar URL.
            adminLike.isVisible = item.adminAvatarUrl != null
            adminLike.loadAvatarFromUrl(item.adminAvatarUrl)
            options.setOnClickListener { onAction(CommentAction.Options(item)) }
            itemView.setOnClickListener { onAction(CommentAction.Select(item)) }
        }

        /**
         * A null date counts as now. Anything under 60,000 ms reads as the "now" string; longer
         * spans use the past format with a readable span.
         */
        private fun timeSince(date: Date?): String {
            val millis = System.currentTimeMillis() - (date?.time ?: System.currentTimeMillis())
            return if (millis < 60_000) itemView.context.getString(R.string.general_time_since_now_format)
            else itemView.context.getString(R.string.general_time_since_past_format, ReadableRelativeTimeSpan.fromMilliseconds(millis).toString())
        }
    }
}

/** The Comments tab of the video page: the video's comments in the chosen order; a tap opens a thread. */
class CommentsView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val list: RecyclerView
    private val empty: View
    private val sortButton: TextView
    /**
     * Holds the collecting coroutine from the last bind. The next bind cancels it so two adapters
     * never collect at once.
     */
    private var job: Job? = null
    private var adapter: CommentsAdapter? = null

    init {
        View.inflate(context, R.layout.comments_view, this)
        list = findViewById(R.id.comment_list)
        empty = findViewById(R.id.no_comments_message_textview)
        sortButton = findViewById(R.id.comments_sort)
        list.layoutManager = LinearLayoutManager(context)
    }

    /** Shows [videoId]'s comments kept by [fragment] (the video page); a tap on one calls [onSelected]. */
    fun bind(fragment: Fragment, videoId: Long, onSelected: (Comment) -> Unit) {
        // The key is the fragment and the video id. CommentDetailFragment looks up the same pair
        // through its parent fragment and shares this instance.
        val viewModel = CommentsViewModel.of(fragment, videoId)
        val adapter = CommentsAdapter { action ->
            if (action is CommentAction.Select) onSelected(action.item.comment) else fragment.handleCommentAction(viewModel, action)
        }
        this.adapter = adapter
        // The footer shows paging load state, and its retry asks the adapter to load again.
        list.adapter = adapter.withLoadStateFooter(CommentsLoadStateFooter { adapter.retry() })
        // The empty message shows only after a refresh finishes with no rows, not while loading or
        // after an error.
        adapter.addLoadStateListener { states ->
            empty.isVisible = states.refresh is LoadState.NotLoading && adapter.itemCount == 0
        }
        job?.cancel()
        job = fragment.viewLifecycleOwner.lifecycleScope.launch {
            // The sort button's title follows the view model's sort for the whole view lifecycle.
            launch { viewModel.sort.collectLatest { sortButton.setText(it.titleRes) } }
            // Comments are collected only while the view is started. collectLatest drops an older
            // PagingData when a new sort starts a new Pager.
            fragment.viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { viewModel.comments.collectLatest(adapter::submitData) }
        }
        // The menu opens on the current sort. A choice calls setSort, which clears pending posts
        // and starts paging again in that order.
        sortButton.setOnClickListener { CommentsSortMenu.show(it, viewModel.sort.value, viewModel::setSort) }
    }

    /** Loads the comments again from the first page (after a post, or back from a thread). */
    fun refresh() {
        // Before bind there is no adapter, and refresh only scrolls.
        adapter?.refresh()
        // Moves back to the top, where a new post appears after any pinned comments.
        list.scrollToPosition(0)
    }
}
