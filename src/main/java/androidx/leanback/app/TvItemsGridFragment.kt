/*
 * Shows a paged grid of content cards on a TV screen, and reports screen views and search
 * selections to analytics. The two newInstance factories write everything into the argument
 * Bundle, and every later step reads only from there. onCreate picks the grid presenter, analytics
 * screen name, click listener and paging adapter. onViewCreated installs the title helper and
 * click listener and runs viewCreatedBlock while the view is resumed. onDestroyView clears them
 * again. Screen events go out from onResume and whenever the fragment is unhidden, but only while
 * it is visible.
 */
package androidx.leanback.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.viewModels
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowPresenter
import androidx.leanback.widget.TitleHelper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo

import kotlinx.coroutines.launch

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.analytics.AnalyticsItemType
import tv.vhx.api.analytics.PlatformEventType
import tv.vhx.api.analytics.Screen
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.collection.getThumbnailTypeOrDefault
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.navigation.NavigationController
import tv.vhx.routing.ItemRouter
import tv.vhx.tv.AnalyticsOnItemViewSelectedListener
import tv.vhx.tv.OnCardItemViewClickedListener
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.details.CustomTitleHelper
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory
import tv.vhx.tv.itemsgrid.TvItemsGridViewModel
import tv.vhx.tv.presenter.CardPresenter
import tv.vhx.tv.presenter.TvCustomTopPaddingGridPresenter
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

class TvItemsGridFragment : VerticalGridSupportFragment() {

    companion object {
        private const val ARG_CONTENT_TYPE = "content_type"
        private const val ARG_CONTEXT_PARENT = "arg_context_parent"
        private const val ARG_PARENT_ID = "arg_parent_id"
        private const val ARG_PARENT_TITLE = "arg_parent_title"
        private const val ARG_CHILDREN_CONTEXT_PARENT = "arg_children_context_parent"
        private const val ARG_TITLE = "arg_title"
        private const val ARG_VIDEO_ID = "arg_video_id"
        private const val ARG_SCREEN = "arg_screen"
        private const val ARG_THUMB_TYPE = "arg_thumb_type"
        private const val ARG_IS_CACHED = "arg_is_cached"

        /**
         * A square thumbnail grid uses five columns and every other thumbnail type uses four;
         * onCreate picks between them.
         */
        private const val CUSTOM_NUM_COLUMNS = 5
        private const val DEFAULT_NUM_COLUMNS = 4

        /**
         * Collection and OTTProduct items store their id and title as the parent, and OttVideo
         * items store only their id. The context parent and child context type are written only
         * when itemContext is non-null. Only a Collection can change the thumbnail type from
         * DEFAULT.
         */
        fun newInstance(
            itemContext: ItemContext<out Item>?,
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType
        ): TvItemsGridFragment = TvItemsGridFragment().apply {
            arguments = Bundle().apply {
                when (val item = itemContext?.item) {
                    is Collection, is OTTProduct -> {
                        putLong(ARG_PARENT_ID, item.id)
                        putString(ARG_PARENT_TITLE, item.title)
                    }

                    is OttVideo -> {
                        putLong(ARG_VIDEO_ID, item.id)
                    }

                    else -> {
                        // NO OP
                    }
                }
                if (itemContext != null) {
                    putParcelable(ARG_CONTEXT_PARENT, itemContext.parent)
                    putString(ARG_CHILDREN_CONTEXT_PARENT, ContextParent.from(itemContext)?.type)
                }
                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)
                val thumbnailType = when (val item = itemContext?.item) {
                    is Collection -> item.getThumbnailTypeOrDefault()
                    else -> ThumbnailType.DEFAULT
                }
                putString(ARG_THUMB_TYPE, ThumbnailType.Converter().toString(thumbnailType))
            }
        }

        /**
         * Writes no parent, video or thumbnail arguments, so sendScreenEvent sends the plain
         * screen event and childrenContextParent returns null for fragments built here.
         */
        fun newInstance(
            title: String?,
            screen: Screen,
            contentType: ItemsPagingSourceFactory.ContentType,
            isCached: Boolean = true
        ): TvItemsGridFragment = TvItemsGridFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_CONTENT_TYPE, contentType)
                putString(ARG_TITLE, title)
                putString(ARG_SCREEN, screen.name)
                putBoolean(ARG_IS_CACHED, isCached)
            }
        }
    }

    /**
     * Built lazily on first access. The factory reads contentType from the arguments. isCached
     * falls back to true when it is absent, which is always the case for the item-context factory,
     * since it never writes it.
     */
    internal val model: TvItemsGridViewModel by viewModels {
        val isCached = requireArguments().getBoolean(ARG_IS_CACHED, true)
        TvItemsGridViewModel.Factory(ItemsPagingSourceFactory(contentType)::itemsPagingSourceProvider, isCached)
    }

    /**
     * Both factories store the enum name, so valueOf gets back the same Screen; a null arguments
     * Bundle gives Screen.NONE.
     */
    private val screen: Screen by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getString(ARG_SCREEN, Screen.NONE.segmentValue)?.let { screenValue -> Screen.valueOf(screenValue) }
            ?: Screen.NONE
    }

    private val contextParent: ContextParent? by lazy(LazyThreadSafetyMode.NONE) {
        arguments?.getParcelable(ARG_CONTEXT_PARENT)
    }

    private var titleHelper: TitleHelper? = null

    private var cardClickListener: OnCardItemViewClickedListener? = null

    /**
     * requireArguments throws if the fragment was not built with arguments, so this must only be
     * read once arguments are set.
     */
    val contentType
        get() = requireArguments().getParcelable<ItemsPagingSourceFactory.ContentType>(ARG_CONTENT_TYPE)

    /**
     * getLong returns 0 for a missing key, so the > 0 check treats an absent parent id as no
     * parent. A parent is only built when both a positive id and a child context type string are
     * present.
     */
    private fun childrenContextParent(): ContextParent? {
        return arguments?.getLong(ARG_PARENT_ID)?.takeIf { it > 0L }?.let { parentId ->
            val parentTitle = arguments?.getString(ARG_PARENT_TITLE)
            arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let { type ->
                ContextParent.from(
                    id = parentId,
                    title = parentTitle,
                    type = type
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = requireArguments()
        title = args.getString(ARG_TITLE)
        // Converts the thumbnail type back from the string written by the item-context factory.
        val ottThumbnailType = ThumbnailType.Converter().fromString(args.getString(ARG_THUMB_TYPE))
        val numColumns = when (ottThumbnailType) {
            ThumbnailType.SQUARE -> CUSTOM_NUM_COLUMNS
            else -> DEFAULT_NUM_COLUMNS
        }
        // A titled grid leaves 20% of the screen height above the rows, for example 216 px on a
        // 1080 px tall display. An untitled grid uses only the overscan margin.
        val topPadding: Int = if (title != null) {
            (resources.displayMetrics.heightPixels * .20).toInt()
        } else {
            resources.getDimensionPixelSize(tv.vhx.R.dimen.overscan_horizontal_margin)
        }
        gridPresenter = TvCustomTopPaddingGridPresenter(numColumns, topPadding, ottThumbnailType)

        // Analytics screen name: search content types get fixed labels, and the reserved
        // collection ids -2, -1 and -3 get their own labels. Any other content uses the fragment
        // title when set, and otherwise the stored parent title.
        val screenName = when (contentType) {
            is ItemsPagingSourceFactory.ContentType.MetadataSearch -> "Videos"
            is ItemsPagingSourceFactory.ContentType.Search.Collections -> "Collections"
            is ItemsPagingSourceFactory.ContentType.Search.Videos -> "Videos"
            is ItemsPagingSourceFactory.ContentType.Collection -> {
                when ((contentType as ItemsPagingSourceFactory.ContentType.Collection).collectionId) {
                    -2L -> "My List"
                    -1L -> "Continue Watching"
                    -3L -> "Your purchases"
                    else -> {
                        if (title != null) title.toString() ?: args.getString(ARG_PARENT_TITLE) else args.getString(
                            ARG_PARENT_TITLE)
                    }
                }
            }

            else -> {
                if (title != null) title.toString() ?: args.getString(ARG_PARENT_TITLE) else args.getString(
                    ARG_PARENT_TITLE)
            }
        }

        // The adapter is handed over as a lambda because it is only assigned at the end of
        // onCreate.
        setOnItemViewSelectedListener(AnalyticsOnItemViewSelectedListener.forGridItems(screen, numColumns, { adapter }) { screenName })

        // Created here but attached in onViewCreated, since the grid's click listener only matters
        // once a view exists.
        cardClickListener = object : OnCardItemViewClickedListener() {
            // Resolved on every read, so it follows the current host activity and is null when
            // that activity is not a NavigationController.
            override var navigationController: NavigationController? = null
                get() = activity as? NavigationController

            override var itemRouter: ItemRouter? = ItemRouter(screen)

            override fun onItemClicked(
                itemViewHolder: Presenter.ViewHolder,
                cardItem: Any?,
                rowViewHolder: RowPresenter.ViewHolder?,
                row: Row?
            ) {
                // Only item cards clicked on a search or metadata search screen send a
                // search-selection event. Every click, including these, is then passed on to the
                // base listener.
                if (cardItem is CardPresenter.CardItem.Item && listOf(Screen.SEARCH, Screen.METADATA_SEARCH)
                        .contains(itemRouter?.screen)
                ) {
                    val itemContext = cardItem.itemContext
                    val queryValue = when (val type = contentType) {
                        is ItemsPagingSourceFactory.ContentType.MetadataSearch -> type.queryValue
                        is ItemsPagingSourceFactory.ContentType.Search.Collections -> type.query
                        is ItemsPagingSourceFactory.ContentType.Search.Videos -> type.query
                        else -> null
                    }
                    // Row and column are 1-based. With 5 columns, position 7 gives row 1 + 7 / 5 =
                    // 2 and column 1 + 7 % 5 = 3.
                    val itemPosition = (adapter as PagingObjectAdapter<*>).items.indexOf(cardItem)
                    val absoluteRow = 1 + itemPosition / gridPresenter.numberOfColumns
                    val absoluteColumn = 1 + itemPosition % gridPresenter.numberOfColumns
                    AnalyticsClient.sendEvent(
                        PlatformEventType.SEARCH_ITEM_SELECTED,
                        itemId = itemContext.item.id,
                        itemType = if (itemContext.item is OttVideo) AnalyticsItemType.Video else AnalyticsItemType.Collection,
                        itemIndex = itemPosition,
                        itemCount = model.getItemsCount(),
                        itemTitle = if (itemContext.item is OttVideo) itemContext.item.title else null,
                        collectionTitle = if (itemContext.item is Collection) itemContext.item.title else null,
                        absoluteRow = absoluteRow,
                        absoluteColumn = absoluteColumn,
                        queryPermalink = queryValue
                    )
                }

                super.onItemClicked(itemViewHolder, cardItem, rowViewHolder, row)
            }
        }
        adapter = PagingObjectAdapter(CardPresenter.getInstance(CardPresenter.Config(ottThumbnailType)))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val viewGroup: ViewGroup = view as ViewGroup
        // The base fragment must already have created its title view; the non-null assertion
        // throws if it has not.
        titleHelper = CustomTitleHelper(viewGroup, titleView!!)
        onItemViewClickedListener = cardClickListener
        // viewCreatedBlock starts each time the view reaches RESUMED and is cancelled when it
        // drops below. It stops for good when the view lifecycle ends.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewCreatedBlock(this@TvItemsGridFragment, view)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        sendScreenEvent()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears both because they belong to the destroyed view; the custom title helper keeps a
        // reference to the old view group. onViewCreated sets them again for a new view.
        onItemViewClickedListener = null
        titleHelper = null
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) sendScreenEvent()
    }

    /**
     * Returns the custom helper while a view exists, and the base helper before the view is
     * created or after it is destroyed.
     */
    override fun getTitleHelper(): TitleHelper {
        return titleHelper ?: super.getTitleHelper()
    }

    /**
     * onResume and onHiddenChanged both call this; the isVisible check skips the event while the
     * fragment is hidden or not yet shown.
     */
    private fun sendScreenEvent() {
        if (isVisible) {
            val videoId = arguments?.getLong(ARG_VIDEO_ID)?.takeIf { it > 0L }
            val parentId = arguments?.getLong(ARG_PARENT_ID)?.takeIf { it > 0L }
            // "product" maps to Product and any other stored type to Collection; without a stored
            // type the parent type is null.
            val parentType = arguments?.getString(ARG_CHILDREN_CONTEXT_PARENT)?.let {
                if (it == "product") {
                    AnalyticsItemType.Product
                } else {
                    AnalyticsItemType.Collection
                }
            }
            when {
                // A parent id wins over a video id. Neither can be set by the second factory, so
                // those fragments fall through to the plain screen event.
                parentId != null -> {
                    AnalyticsClient.sendScreenEvent(screen, parentId, parentType, contextParent)
                }

                videoId != null -> {
                    AnalyticsClient.sendScreenEvent(screen, videoId, AnalyticsItemType.Video, contextParent)
                }

                else -> {
                    AnalyticsClient.sendScreenEvent(screen)
                }
            }
        }
    }

    /**
     * Only the purchases grid has a subtitle to change. An empty result shows the empty-state
     * message, and otherwise the subtitle is cleared. Nothing happens if the title view has no
     * subtitle text view.
     */
    internal fun updatePurchaseTabSubtitle(isEmpty: Boolean) {
        if (contentType.isPurchaseTab()) {
            titleView?.findViewById<TextView>(tv.vhx.R.id.subtitle_text)?.let { subtitle ->
                subtitle.text = if (isEmpty) {
                    getString(tv.vhx.R.string.purchases_tab_empty_state_message_text)
                } else {
                    ""
                }
            }
        }
    }

    // The purchases collection uses the reserved id -3
    internal fun ItemsPagingSourceFactory.ContentType.isPurchaseTab(): Boolean =
        this is ItemsPagingSourceFactory.ContentType.Collection &&
            collectionId == -3L
}
