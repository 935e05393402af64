/*
 * Shows a bottom sheet built from a fixed layout. Callers go through a show wrapper that always
 * supplies one constant fragment tag instead of passing their own.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.util.ui.dialog.RoundedBottomSheetDialogFragment

/**
 * Informational bottom sheet; its primary button dismisses it.
 *
 * Usage: `MainOnlyPurchaseBottomSheet().show(parentFragmentManager)`.
 */
class MainOnlyPurchaseBottomSheet : RoundedBottomSheetDialogFragment() {

    override fun onCreateCardView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) {
        // With attachToRoot true and a non-null container, inflate returns the container itself,
        // so the button lookup searches inside it.
        val view = inflater
            .inflate(R.layout.bottom_sheet_main_only_purchase, container, true)
        view.findViewById<View>(R.id.primaryButton)
            .setOnClickListener { dismissAllowingStateLoss() }
    }

    fun show(fragmentManager: FragmentManager) {
        show(fragmentManager, TAG)
    }

    companion object {
        private const val TAG = "MainOnlyPurchaseBottomSheet"
    }
}
