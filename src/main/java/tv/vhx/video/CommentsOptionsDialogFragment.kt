package tv.vhx.video

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment

/** The bottom sheet listing a comment's options: the rows come from [adapter]. */
class CommentsOptionsDialogFragment : RoundedBottomSheetDialogFragment() {

    var adapter: RecyclerView.Adapter<*>? = null

    override fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        // Without an adapter (a sheet restored after the process died) there is nothing to offer.
        if (adapter == null) dismissAllowingStateLoss()
        container?.addView(RecyclerView(inflater.context).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@CommentsOptionsDialogFragment.adapter
            val padding = (12 * resources.displayMetrics.density).toInt()
            setPadding(0, padding, 0, padding)
        }, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    fun show(fragmentManager: FragmentManager) = show(fragmentManager, TAG)

    companion object {
        const val TAG = "tv.vhx.video.CommentsOptionsDialogFragment"
    }
}
