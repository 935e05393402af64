package com.valrebex.player.core

/** A text track the player can show: where its WebVTT file is and its language. */
interface Subtitle {
    val url: String?
    val language: String?
    val label: String?
}
