package com.valrebex.player.ott.models.video

import com.valrebex.player.ott.models.Item
import java.util.Date

/** A playable video: a catalogue video or the current video of a live event. */
interface OttVideo : Item {
    val isLiveVideo: Boolean
    val liveStatus: LiveStatus?
    val scheduledAt: Date?
    val productIds: List<Long>?
    val canonicalCollectionId: Long?
}
