/*
 * Wraps a ContentManagerInitializer as a Callable, so calling it applies the initializer to the
 * given content manager.
 */
package tv.vhx.util.download.manager

import com.kaltura.dtg.ContentManager
import java.util.concurrent.Callable

internal class ContentManagerInitTask(
    private val initializer: ContentManagerInitializer,
    private val contentManager: ContentManager
) : Callable<Unit> {
    override fun call() = initializer.invoke(contentManager)
}
