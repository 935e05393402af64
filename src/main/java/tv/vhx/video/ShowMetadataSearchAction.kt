/*
 * Each time it is invoked, gives its stored metadata to the fragment, treated as a
 * MetadataSearchFragment.
 */
package tv.vhx.video

import androidx.fragment.app.Fragment
import tv.vhx.api.models.video.Metadata
import tv.vhx.video.metadata.MetadataSearchFragment

internal class ShowMetadataSearchAction(
    private val metadataSearchFragment: Fragment,
    private val metadata: Metadata
) : () -> Unit {

    override fun invoke() {
        (metadataSearchFragment as MetadataSearchFragment).setMetadata(metadata)
    }
}
