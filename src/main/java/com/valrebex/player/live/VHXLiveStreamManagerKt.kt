/*
 * Creates a VHXLiveStreamManager and registers it as a listener on this player. It then loads the
 * first playback info right away and lets the manager check the live status. The manager is
 * returned so the caller can destroy it later.
 */
@file:JvmName("VHXLiveStreamManagerKt")

package com.valrebex.player.live

import com.valrebex.player.core.PlaybackInfo
import com.valrebex.player.core.VimeoVideoPlayer
import com.valrebex.player.vhx.model.VHXVideoInfo

fun VimeoVideoPlayer.loadVHXLiveVideo(
        videoInfo: VHXVideoInfo,
        buildPlaybackInfoCallback: ((VHXVideoInfo) -> PlaybackInfo)? = null,
        messageHandler: ((VHXLiveStreamManager.LiveEvent) -> Unit)? = null): VHXLiveStreamManager {
    return VHXLiveStreamManager(this, messageHandler).apply {
        onBuildingPlaybackInfo = buildPlaybackInfoCallback
        addVideoPlayerListener(this)
        loadVideo(buildPlaybackInfoCallback?.invoke(videoInfo) ?: videoInfo.playbackInfoBuilder.build())
        loadVHXVideo(videoInfo)
    }
}
