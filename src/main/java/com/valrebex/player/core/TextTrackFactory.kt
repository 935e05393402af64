/*
 * Turns ExoPlayer text formats into TextTrack entries in list order, each keeping its format and
 * its id (empty when the id is null) and getting a display name.
 */
package com.valrebex.player.core

import com.google.android.exoplayer2.Format
import java.util.Locale

object TextTrackFactory {

    private const val CC_SUFFIX = "CC"

    fun parseCloseCaptions(closedCaptions: List<Format>): List<TextTrack> {
        return closedCaptions.mapIndexed { index, format ->
            val id = index + 1
            val captionId = format.id.orEmpty()
            // With several captions, "en" becomes "en [CC]" and a first entry with no language
            // becomes "CC 1"; a lone caption is just "CC".
            if (closedCaptions.size > 1) {
                val name = format.language?.let { "$it [$CC_SUFFIX]" } ?: "$CC_SUFFIX $id"
                TextTrack(captionId, name, format)
            } else {
                TextTrack(captionId, CC_SUFFIX, format)
            }
        }
    }

    fun parseSubtitles(subtitles: List<Format>): List<TextTrack> {
        // Languages longer than three characters are kept as they are; shorter ones are read as
        // locale codes, so "en" shows as "English".
        return subtitles.map { format ->
            val name = format.language?.takeIf { it.length > 3 }
                    ?: Locale(format.language.orEmpty()).getDisplayLanguage(Locale.US)
            val captionId = format.id.orEmpty()
            TextTrack(captionId, name, format)
        }
    }
}
