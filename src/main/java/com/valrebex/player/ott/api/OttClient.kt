package com.valrebex.player.ott.api

import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.RestClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.util.Branded

/** The OTT API calls of the player: the viewer's play states and a video's text tracks, on the brand's site. */
class OttClient private constructor() {

    internal interface Service {
        @GET("users/{user}/play_states")
        fun playStates(@Path("user") userId: String, @Query("video_ids[]") videoIds: List<Long>): Single<ItemListPage<PlayState>>

        @GET("sites/{site}/videos/{id}/subtitles")
        fun subtitles(@Path("site") siteId: Long, @Path("id") videoId: Long): Single<List<Subtitle>>
    }

    private val service: Service get() = RestClient.create(Service::class.java)

    fun playStatesFor(userId: String, videoIds: List<Long>): Single<List<PlayState>> = service.playStates(userId, videoIds).map { it.items }

    fun textTracksFor(videoId: Long): Single<List<Subtitle>> = service.subtitles(Branded.siteId, videoId)

    companion object {
        val instance: OttClient by lazy { OttClient() }
    }
}
