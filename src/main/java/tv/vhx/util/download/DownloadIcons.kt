/*
 * Maps a numeric download state and a bit set of unmet requirements to the icon for the download
 * action. Null and unlisted states get the download icon.
 */
package tv.vhx.util.download

import androidx.annotation.DrawableRes
import tv.vhx.R

/** The download action's icon for a state of [tv.vhx.util.download.manager.DLManager.getDownloadState]. */
@DrawableRes
fun resolveDownloadIconResource(downloadState: Int?, notMetRequirements: Int): Int? = when (downloadState) {
    // For state 0, having either value 1 or 2 set in notMetRequirements (e.g. 6, which contains 2)
    // gives download; having neither (e.g. 4) gives stop.
    0 -> if (notMetRequirements and 3 != 0) R.drawable.ic_detail_download else R.drawable.ic_detail_stop
    2, 7 -> R.drawable.ic_detail_stop
    3 -> R.drawable.ic_detail_close
    else -> R.drawable.ic_detail_download
}
