/*
 * Fixes the video's tabs once, from its up-next list and live event id, and creates each tab's
 * view when the pager asks for it. The up-next and comments views are kept while they exist, so
 * callbacks, refresh and reload reach them, and destroyItem drops them. Chat and Q&A share one
 * live room. The comment box shows only while the comments view is the current page.
 */
package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.comment.CommentsView
import tv.vhx.comment.LiveEngagementRoom
import tv.vhx.upnext.UpNextView

/** The tabs under the video: the up-next list (when there are following videos), the comments, or a live event's chat and Q&A. */
class VideoPagerAdapter(
    private val video: Video,
    val upNextItems: List<Video>,
    private val commentBox: CommentBox?,
    private val loadingView: FrameLayout?
) : PagerAdapter() {

    private enum class Page(val title: Int) {
        UP_NEXT(R.string.video_up_next_title), COMMENTS(R.string.comments_tab_title), CHAT(R.string.live_chat_tab_title), QNA(R.string.live_qna_tab_title)
    }

    /** A live event's video has its chat and Q&A in place of comments. */
    private val pages = buildList {
        // Order sets positions: up next comes first when present. For example, a live event with
        // no following videos gives [CHAT, QNA].
        if (upNextItems.isNotEmpty()) add(Page.UP_NEXT)
        if (video.liveEventId == null) add(Page.COMMENTS) else addAll(listOf(Page.CHAT, Page.QNA))
    }
    private var room: LiveEngagementRoom? = null
    private var upNextView: UpNextView? = null
    private var commentsView: CommentsView? = null
    private var upNextCallback: ((VHXListItemHolder.ListItemAction) -> Unit)? = null
    private var onCommentSelected: ((Comment) -> Unit)? = null

    val hasTabs: Boolean get() = pages.isNotEmpty()

    fun setOnUpNextItemActionCallback(callback: (VHXListItemHolder.ListItemAction) -> Unit) {
        upNextCallback = callback
        // Passed on to a page that already exists, so the callback may be set before or after the
        // page is created.
        upNextView?.onUpNextItemActionCallback = callback
    }

    fun setOnCommentSelectedListener(listener: (Comment) -> Unit) { onCommentSelected = listener }

    /**
     * Does nothing while the comments page is not instantiated.
     */
    fun refreshComments() { commentsView?.refresh() }

    fun reloadUpNext() { upNextView?.reload() }

    override fun getCount() = pages.size

    /**
     * Titles come from loadingView's context; without a loadingView every title is empty.
     */
    override fun getPageTitle(position: Int): CharSequence = loadingView?.context?.getString(pages[position].title).orEmpty()

    override fun instantiateItem(container: ViewGroup, position: Int): Any = when (pages[position]) {
        Page.UP_NEXT -> UpNextView(container.context).also { view ->
            view.setUpNextItems(upNextItems)
            view.onUpNextItemActionCallback = upNextCallback
            upNextView = view
        }
        Page.COMMENTS -> CommentsView(container.context).also { view ->
            view.bind(container.findFragment<Fragment>(), video.id) { onCommentSelected?.invoke(it) }
            commentsView = view
        }
        Page.CHAT -> room(container).chatView(container.context)
        Page.QNA -> room(container).qnaView(container.context)
    }.also { container.addView(it) }

    /**
     * Created for the first chat or Q&A page and then reused. The !! holds because those pages
     * exist only when liveEventId is not null.
     */
    private fun room(container: ViewGroup) = room ?: LiveEngagementRoom(container.findFragment(), video.liveEventId!!).also { room = it }

    private var pager: ViewPager? = null

    /**
     * The ViewPager passes itself here before each update, so onTabSelected does nothing until the
     * first update.
     */
    override fun startUpdate(container: ViewGroup) { pager = container as? ViewPager }

    /** A selected tab shows its page. */
    fun onTabSelected(position: Int) { pager?.currentItem = position }

    override fun setPrimaryItem(container: ViewGroup, position: Int, item: Any) {
        // Follows the current page; a live event has no comments page, so the box stays hidden.
        commentBox?.isVisible = item is CommentsView
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        // Cleared so that refresh and reload skip views the pager has removed.
        if (item == upNextView) upNextView = null
        if (item == commentsView) commentsView = null
    }

    /**
     * Each page object is its own view.
     */
    override fun isViewFromObject(view: View, item: Any) = view == item
}
