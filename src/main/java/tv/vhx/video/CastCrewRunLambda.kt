/*
 * Sends a cast or crew entry from the metadata list to the fragment's metadata search, ignoring
 * its position.
 */
package tv.vhx.video

import tv.vhx.api.models.video.Metadata
import tv.vhx.api.models.video.Video

internal class CastCrewRunLambda(
    private val outer: SetupCastAndCrewLambda,
    private val video: Video
) : (Metadata, Int) -> Unit {

    override fun invoke(metadata: Metadata, position: Int) {
        outer.fragment.showMetadataSearch(metadata)
    }
}
