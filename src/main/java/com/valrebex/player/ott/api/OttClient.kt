package com.valrebex.player.ott.api

import io.reactivex.Single
import com.valrebex.player.vhx.model.VHXVideoInfo
import io.reactivex.Completable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import tv.vhx.api.RestClient
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle
import tv.vhx.util.Branded

/** The OTT API calls of the player: the viewer's play states, a video's text tracks and playback info, on the brand's site. */
class OttClient private constructor() {

    internal interface Service {
        @GET("users/{user}/play_states")
        fun playStates(@Path("user") userId: String, @Query("video_ids[]") videoIds: List<Long>): Single<ItemListPage<PlayState>>

        @GET("sites/{site}/videos/{id}/subtitles")
        fun subtitles(@Path("site") siteId: Long, @Path("id") videoId: Long): Single<List<Subtitle>>

        @GET("sites/{site}/videos/{id}")
        fun video(@Path("site") siteId: Long, @Path("id") videoId: Long): Single<VHXVideoInfo>

        @FormUrlEncoded
        @PUT("users/{user}/play_states/{video}")
        fun savePlayState(@Path("user") userId: String, @Path("video") videoId: Long, @Field("timecode") timecode: Long): Completable
    }

    private val service: Service get() = RestClient.create(Service::class.java)

    fun playStatesFor(userId: String, videoIds: List<Long>): Single<List<PlayState>> = service.playStates(userId, videoIds).map { it.items }

    fun textTracksFor(videoId: Long): Single<List<Subtitle>> = service.subtitles(Branded.siteId, videoId)

    fun videoInfo(videoId: Long): Single<VHXVideoInfo> = service.video(Branded.siteId, videoId)

    /** Stores where the viewer stopped ([timecode] in seconds) on the server. */
    fun savePlayState(userId: String, videoId: Long, timecode: Long): Completable = service.savePlayState(userId, videoId, timecode)

    companion object {
        val instance: OttClient by lazy { OttClient() }
    }
}
