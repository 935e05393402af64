/*
 * Configures the fragment's top bar from a video and an optional arguments bundle, returning Unit
 * when the bar exists and null otherwise. Purchase-only videos and fixed fullscreen mode disable
 * the watchlist button. Purchase-only videos also disable sharing. Live streams hide and disable
 * sync.
 */
package tv.vhx.video

import android.os.Bundle
import tv.vhx.api.models.item.Item
import tv.vhx.api.models.video.Video
import tv.vhx.tvod.PurchaseManager

internal class SetupTopBarLambda(
    private val fragment: VideoDetailFragment,
    private val args: Bundle?
) : (Video) -> Unit? {

    override fun invoke(video: Video): Unit? {
        fragment.video_top_bar?.let { vt ->
            vt.setTitle(video.name)
            // Disable "Add to Watchlist" button if the video can only be watched if purchased
            val isPurchaseVideo = PurchaseManager.isPurchaseVideo(video as Item)
            vt.setWatchListButtonEnabled(!fragment.fixedFullscreenMode && !isPurchaseVideo)
            // Disable "Sync" button if the video is a Live Stream
            vt.setSyncButtonEnabled(!video.isLiveStream && !fragment.fixedFullscreenMode)

            vt.setActionButtonsVisible(true)
            vt.setMinimizeButtonVisible(fragment.fixedFullscreenMode || !fragment.shouldGoFullscreen)

            val syncVisible = !fragment.hideTopControls && !video.isLiveStream
            vt.setSyncButtonVisible(syncVisible)
            vt.setVideo(video)

            // A missing bundle or key reads as not set, so only hidden top controls or fixed
            // fullscreen mode can still hide the watchlist.
            val watchlistVisible =
                args?.getBoolean("VideoDetail.noWatchlist") != true &&
                    !fragment.hideTopControls && !fragment.fixedFullscreenMode

            if (watchlistVisible) {
                // The selected state is read from the shared my-list manager only when the button
                // stays visible.
                val onMyList =
                    fragment.productApiClient.myListManager.isOnMyList(video as Item)
                vt.setWatchlistButtonSelected(onMyList)
            } else {
                vt.setWatchlistButtonVisible(false)
            }

            // Check if the "Share" button should be enabled.
            vt.setShareButtonEnabled(
                (args?.getBoolean("VideoDetail.hideShare", false) != true) &&
                    !isPurchaseVideo
            )
            return Unit
        }
        return null
    }
}
