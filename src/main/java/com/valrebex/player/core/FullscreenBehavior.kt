package com.valrebex.player.core

/** Whether the player fills the screen; listeners hear each change. */
abstract class FullscreenBehavior(isFullscreen: Boolean) {

    interface OnFullscreenStateChangedListener {
        fun onChange(isFullscreen: Boolean)
    }

    private val listeners = mutableListOf<OnFullscreenStateChangedListener>()

    var isFullscreen: Boolean = isFullscreen
        private set

    fun addOnFullscreenStateChangedListener(listener: OnFullscreenStateChangedListener) { listeners += listener }

    fun removeOnFullscreenStateChangedListener(listener: OnFullscreenStateChangedListener) { listeners -= listener }

    protected abstract fun applyFullscreen(fullscreen: Boolean)

    fun enterFullscreen() = setFullscreen(true)

    fun exitFullscreen() = setFullscreen(false)

    fun toggleFullscreen() = setFullscreen(!isFullscreen)

    private fun setFullscreen(fullscreen: Boolean) {
        if (fullscreen == isFullscreen) return
        isFullscreen = fullscreen
        applyFullscreen(fullscreen)
        listeners.toList().forEach { it.onChange(fullscreen) }
    }
}
