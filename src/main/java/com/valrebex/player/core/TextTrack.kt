package com.valrebex.player.core

import com.google.android.exoplayer2.Format

/** A text track of the stream as the player lists it: its id, the name shown and ExoPlayer's format. */
data class TextTrack(val id: String, val name: String, val format: Format)
