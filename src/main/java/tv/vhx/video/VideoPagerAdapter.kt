package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter
import tv.vhx.R
import tv.vhx.api.models.video.Video
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.comment.CommentBox
import tv.vhx.upnext.UpNextView

/** The tabs under the video: the up-next list (when there are following videos). */
class VideoPagerAdapter(
    private val video: Video,
    val upNextItems: List<Video>,
    private val commentBox: CommentBox?,
    private val loadingView: FrameLayout?
) : PagerAdapter() {

    private var upNextView: UpNextView? = null
    private var upNextCallback: ((VHXListItemHolder.ListItemAction) -> Unit)? = null
    private var onCommentSelected: ((Comment) -> Unit)? = null

    val hasTabs: Boolean get() = upNextItems.isNotEmpty()

    fun setOnUpNextItemActionCallback(callback: (VHXListItemHolder.ListItemAction) -> Unit) {
        upNextCallback = callback
        upNextView?.onUpNextItemActionCallback = callback
    }

    fun setOnCommentSelectedListener(listener: (Comment) -> Unit) { onCommentSelected = listener }

    /** Comments come with their own issue: there is no comments tab to refresh yet. */
    fun refreshComments() = Unit

    fun reloadUpNext() { upNextView?.reload() }

    override fun getCount() = if (hasTabs) 1 else 0

    override fun getPageTitle(position: Int): CharSequence = loadingView?.context?.getString(R.string.video_up_next_title).orEmpty()

    override fun instantiateItem(container: ViewGroup, position: Int): Any = UpNextView(container.context).also { view ->
        view.setUpNextItems(upNextItems)
        view.onUpNextItemActionCallback = upNextCallback
        upNextView = view
        container.addView(view)
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
        if (item == upNextView) upNextView = null
    }

    override fun isViewFromObject(view: View, item: Any) = view == item
}
