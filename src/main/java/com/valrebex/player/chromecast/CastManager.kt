// Stand-in for the Chromecast sender (Google Cast, a device this build has none of): never connected.
package com.valrebex.player.chromecast

import com.valrebex.player.core.PlaybackInfo

class CastManager {
    val isConnected: Boolean get() = false

    /** What the receiver plays; null while nothing is cast. */
    val playbackInfo: PlaybackInfo? get() = null

    fun disconnect() {}
}
