package com.valrebex.player.controls

/** Which controls show: all of them, or (trailers) no video navigation. */
enum class VimeoPlayerControlProfile { DEFAULT, FIXED_FULLSCREEN }
