/*
 * Runs a metadata search and shows the videos it finds, opening a video's detail page on tap. The
 * query comes from setMetadata when that has been called, otherwise from the arguments that
 * newInstance sets. search() needs both a query and a view, so a query known before the view
 * exists waits for refreshIfEmpty in onViewCreated. All requests go into one disposable set, which
 * is cleared when the view is destroyed or a new query arrives; the set's size tells
 * refreshIfEmpty whether a request was already made.
 */
package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valrebex.player.ott.models.video.metadata.SearchableMetadata
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.subscribeBy
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory.ContentType.MetadataSearch
import tv.vhx.upnext.UpNextAdapter
import tv.vhx.video.VideoDetailFragment

/** The videos sharing a piece of metadata (a cast member, genre or tag), found by the search API's metadata filter; a video opens its page. */
class MetadataSearchFragment : BaseFragment() {

    /**
     * Takes precedence over the arguments but is never written into them.
     */
    private var metadata: SearchableMetadata? = null
    private val disposables = CompositeDisposable()
    private val list: RecyclerView? get() = view?.findViewById(R.id.collection_items_view)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_generic_collection, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        list?.layoutManager = LinearLayoutManager(view.context)
        refreshIfEmpty()
    }

    override fun onDestroyView() {
        disposables.clear()
        super.onDestroyView()
    }

    fun setMetadata(metadata: Metadata) {
        this.metadata = MetadataSearch(metadata.queryKey, metadata.queryValue)
        disposables.clear()
        search()
    }

    fun refreshIfEmpty() {
        // Searches only when no results are shown and no request has been added since the last
        // clear, so returning to the view does not repeat a search.
        if (list?.adapter == null && disposables.size() == 0) search()
    }

    private fun search() {
        // The query set through setMetadata wins over the arguments; with neither there is nothing
        // to search.
        val metadata = metadata ?: arguments?.getParcelable<MetadataSearch>(METADATA) ?: return
        val view = view ?: return
        view.findViewById<Toolbar>(R.id.collection_toolbar).title = metadata.queryValue
        // Each result page replaces the whole adapter and drops any item that is not a Video;
        // errors are only printed, leaving the list as it was.
        disposables.add(BrandInteractor.siteApiClient.searchApi.videos(metadata)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(onError = { it.printStackTrace() }, onSuccess = { page ->
                list?.adapter = UpNextAdapter(view.context, page.items.filterIsInstance<Video>()).apply {
                    setOnUpNextItemActionCallback { action ->
                        val video = (action as? VHXListItemHolder.ListItemAction.Selected)?.itemContext?.item as? Video
                        video?.let { homeActivity?.navigateToFragment(VideoDetailFragment.newInstance(it.id), it.id.toString()) }
                    }
                }
            }))
    }

    fun dispose() {
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        private const val METADATA = "MetadataSearch.metadata"

        fun newInstance(metadata: Metadata) = MetadataSearchFragment().apply {
            arguments = Bundle().apply { putParcelable(METADATA, MetadataSearch(metadata.queryKey, metadata.queryValue)) }
        }
    }
}
