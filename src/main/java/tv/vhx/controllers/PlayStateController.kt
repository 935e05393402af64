package tv.vhx.controllers

import com.valrebex.player.ott.models.Item
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.client.local.VimeoOTTLocalStorage.PlayStateStorage
import tv.vhx.api.models.video.Video
import tv.vhx.api.response.CollectionItemsPage
import tv.vhx.api.response.ResultsPage

/**
 * Keeps pages' videos and the stored play states in step: the play states a page brings from the
 * server are stored when newer, and each video shows the newest one it has.
 */
object PlayStateController {

    fun Single<CollectionItemsPage>.updatePlayStatesCollectionItemsPage(): Single<CollectionItemsPage> = map { it.apply { update(items) } }

    fun Single<ResultsPage>.updateResultsPlayStates(): Single<ResultsPage> = map { it.apply { update(items) } }

    private fun update(items: List<Item>) {
        val videos = items.filterIsInstance<Video>().ifEmpty { return }
        val watched = videos.map { video -> video.playState.apply { videoId = video.id } }.filter { it.timestamp > 0 }
        PlayStateStorage.saveIfNewer(*watched.toTypedArray()).blockingGet()
        val stored = VHXApplication.offlineContentDatabase.playStates().playStatesForVideos(videos.map { it.id }).blockingGet()
            .associateBy { it.videoId }
        videos.forEach { video -> stored[video.id]?.let { video.embedded.playState = it } }
    }
}
