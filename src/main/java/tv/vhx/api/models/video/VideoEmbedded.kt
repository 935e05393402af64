/*
 * Gson-mapped embedded data of a video. When the object is built without arguments, the lists
 * start empty and play state starts as a new PlayState.
 */
package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.video.playstate.PlayState
import tv.vhx.api.models.video.subtitle.Subtitle

data class VideoEmbedded(
        @SerializedName("subtitles") var subtitles: List<Subtitle> = emptyList(),
        @SerializedName("files") var files: List<VideoFile> = emptyList(),
        @SerializedName("play_state") var playState: PlayState = PlayState())
