/*
 * Provides a browse page that a Leanback BrowseSupportFragment hosts as its main fragment, handing
 * the host a NoScaleMainFragmentAdapter through getMainFragmentAdapter. Its view is an inflated
 * layout whose browse_content container receives a TvBrowseRowsFragment child. onCreate fetches
 * the TvBrowseViewModel, which onViewCreated then uses to keep networkState observed. Each resume
 * reports a browse view to AnalyticsClient.
 */
package tv.vhx.tv.home.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.leanback.app.BrowseSupportFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.tv.home.NoScaleMainFragmentAdapter

class TvBrowseFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val fragmentAdapter: NoScaleMainFragmentAdapter<TvBrowseFragment> by lazy {
        NoScaleMainFragmentAdapter(this)
    }

    /**
     * Created at most once per fragment instance, and only added when the container has no
     * fragment yet.
     */
    private val browseRowsFragment: TvBrowseRowsFragment by lazy {
        TvBrowseRowsFragment()
    }

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> {
        return fragmentAdapter
    }

    private lateinit var model: TvBrowseViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so other fragments of the same activity get the same
        // TvBrowseViewModel instance.
        val model = activity?.let { ViewModelProviders.of(it).get(TvBrowseViewModel::class.java) }
        if (model != null) {
            this.model = model
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_tv_browse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observer ignores every value. It only gives the LiveData an active observer while
        // this fragment's view is started.
        model.adapter.networkState.observe(viewLifecycleOwner, Observer { })

        // A child restored by the fragment manager after recreation already fills the container,
        // so this check keeps it from being added twice.
        if (childFragmentManager.findFragmentById(R.id.browse_content) == null) {
            childFragmentManager.beginTransaction()
                .add(R.id.browse_content, browseRowsFragment)
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()

        // Runs on every resume, so returning to this page logs another browse view.
        AnalyticsClient.onView(AnalyticsClient.View.BROWSE)
    }
}
