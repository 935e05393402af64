package tv.vhx.api.models.item

import java.util.Date
import tv.vhx.api.models.video.Video

/** A video announced but not out yet: its badge says so, or its release is still ahead. */
val Video.isComingSoon: Boolean get() = isComingSoon() || comingSoonAt?.after(Date()) == true
