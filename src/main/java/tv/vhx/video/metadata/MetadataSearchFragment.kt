package tv.vhx.video.metadata

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.BaseFragment
import tv.vhx.api.models.video.Metadata

/** The videos sharing a piece of metadata (a cast member, genre or tag); the search itself comes with the search issue, this shows the value. */
class MetadataSearchFragment : BaseFragment() {

    private var value: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(inflater.context).apply { text = value }

    fun setMetadata(value: String?) {
        this.value = value
        (view as? TextView)?.text = value
    }

    fun setMetadata(metadata: Metadata) = setMetadata(metadata.value)

    fun refreshIfEmpty() {
        if ((view as? TextView)?.text.isNullOrEmpty()) setMetadata(value ?: arguments?.getString(VALUE))
    }

    fun dispose() {
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    companion object {
        private const val VALUE = "MetadataSearch.value"

        fun newInstance(metadata: Metadata) = MetadataSearchFragment().apply {
            value = metadata.value
            arguments = Bundle().apply { putString(VALUE, metadata.value) }
        }
    }
}
