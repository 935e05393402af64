package tv.vhx.util.download.manager

import com.kaltura.dtg.ContentManager

/**
 * Sets up a ContentManager and publishes the instance given to the constructor once it starts.
 */
internal class ContentManagerInitializer(private val contentManager: ContentManager) :
    (ContentManager) -> Unit {
    /**
     * The listener is added before start() so no state update after start is missed.
     */
    override fun invoke(initManager: ContentManager) {
        // Limit to one concurrent download at a time
        initManager.settings.maxConcurrentDownloads = 1

        // Listen to status updates of the active download
        initManager.addDownloadStateListener(
            VimeoDownloadStateListener(
                DLManager.DLManagerProvider()
            )
        )

        // We send the content manager instance once it has started
        initManager.start { DLManager.contentManagerStartedPublisher.onNext(contentManager) }
    }
}
