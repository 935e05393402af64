package com.valrebex.player.controls

import android.view.View

/** Settings of [VimeoPlayerControls]: previous/next buttons, where a live stream's bar goes and the live messages. */
data class VimeoPlayerControlsConfig(
    val isVideoNavigationEnabled: Boolean = false,
    val liveControlContainerLayout: View? = null,
    val liveEventNotStarted: String = "",
    val liveEventEnded: String = ""
)
