/*
 * Pauses each given video through DLManager by id, one after another; an empty list does nothing.
 */
package tv.vhx.util.download.manager

import tv.vhx.api.models.video.OfflineVideo

internal object PauseAllVideos : (List<OfflineVideo>) -> Unit {
    override fun invoke(ongoingVideos: List<OfflineVideo>) {
        ongoingVideos.forEach { video -> DLManager.pause(video.id) }
    }
}
