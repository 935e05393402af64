/*
 * Shows the profile picture picker as a Compose screen backed by ProfilePicturePickerViewModel,
 * and redraws whenever either of the view model's two state flows emits. The fragment passes
 * itself to ProfilePicturePickerContent along with the loading state and the current selection.
 * While resumed, it hides the views of the fragments behind it from accessibility services. On
 * pause it restores exactly those views, so the two lifecycle callbacks must stay paired.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.vhx.BaseFragment
import tv.vhx.extension.hideBackgroundFragmentsForAccessibility
import tv.vhx.extension.restoreForAccessibility
import tv.vhx.ui.AppTheme

class ProfilePicturePickerFragment : BaseFragment() {

    companion object {
        const val PICTURE_URL_KEY = "picture_url"
        const val PICTURE_ID_KEY = "picture_id"
        const val RESULT_KEY = "profile_picture_result"
    }

    private val viewModel: ProfilePicturePickerViewModel by viewModels()
    /**
     * Holds the views hidden in onResume so that onPause restores only those; it is empty whenever
     * the fragment is not resumed.
     */
    private var hiddenBackgroundViews: List<View> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            // Being clickable makes this view consume taps on empty areas, so they do not fall
            // through to the fragments underneath.
            isClickable = true
            setContent {
                // Collection pauses while the lifecycle is below STARTED and resumes afterwards,
                // so no recompositions happen in the background.
                val state by viewModel.state.collectAsStateWithLifecycle()
                val selectedPicture by viewModel.selectedPicture.collectAsStateWithLifecycle()
                AppTheme {
                    ProfilePicturePickerContent(
                        fragment = this@ProfilePicturePickerFragment,
                        state = state,
                        selectedPicture = selectedPicture
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility()
    }

    override fun onPause() {
        restoreForAccessibility(hiddenBackgroundViews)
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    override fun onBackPressed() = false
}
