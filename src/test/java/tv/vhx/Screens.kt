package tv.vhx

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Starts the program as a launcher would, and reads what a screen shows.
 */
object Screens {

    /** Starts the activity that the manifest declares for the launcher category (LAUNCHER or LEANBACK_LAUNCHER). */
    fun launch(category: String = Intent.CATEGORY_LAUNCHER): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(category).setPackage(context.packageName)
        val info = context.packageManager.queryIntentActivities(intent, 0).single().activityInfo
        intent.setClassName(info.packageName, info.name)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        val controller = setup(activityClass, intent)
        settle()
        return controller.get()
    }

    private val launched = mutableListOf<ActivityController<*>>()

    /** Sets [activityClass] up as Robolectric does, to be destroyed with the test's other screens by [close]. */
    fun <T : Activity> setup(activityClass: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activityClass, intent).setup().also { launched += it }

    /**
     * Destroys the activities [launch] and [setup] started, so nothing of them (observers, windows, Compose roots that
     * a later test's Compose rule would find) outlives the test. The test app's end calls it too.
     */
    fun close() {
        launched.forEach { runCatching { it.pause().stop().destroy() } }
        launched.clear()
    }

    /** Lets the main looper run what is posted to it, for background work to come back, up to [millis]. */
    fun settle(millis: Long = 300) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** How long a step waits for what it needs: long enough for a busy, shared machine (a wait ends once its condition holds). */
    const val WAIT = 60_000L

    /** Lets the main looper run until [condition] holds, for up to [millis]. */
    fun waitFor(millis: Long = WAIT, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition() && System.currentTimeMillis() < end) settle(100)
    }

    /** As [waitFor], letting Robolectric's clock run too, as a device's would: the app's delayed work (polls, retries) comes due. */
    fun waitAsTimePasses(millis: Long = WAIT, condition: () -> Boolean) = waitFor(millis) { advance(100); condition() }

    /** The view [id] once [activity] shows it (time passing); fails naming it and what the screen shows if it never does. */
    fun <T : View> shown(activity: Activity, id: Int): T {
        waitAsTimePasses { activity.findViewById<View>(id)?.isShown == true }
        return checkNotNull(activity.findViewById<T>(id)?.takeIf { it.isShown }) {
            "${activity.resources.getResourceEntryName(id)} is not shown; the screen shows ${visibleText(activity.window.decorView)}"
        }
    }

    /** Lets [millis] of Robolectric time pass in 50 ms steps (layout frames, animations), the app's threads (player, network) keeping up. */
    fun advance(millis: Long = 300) = repeat((millis / 50).toInt()) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }

    /**
     * Presses the view that shows [text] (a button, a row, the card whose title it is), as a tap or the remote's OK would,
     * once it shows; fails naming the text and what the screen shows if nothing pressable shows it.
     */
    fun press(activity: Activity, text: String) {
        fun pressable() = generateSequence(find(activity.window.decorView, text)) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
        waitFor { pressable() != null }
        val view = checkNotNull(pressable()) { "Nothing pressable shows \"$text\"; the screen shows ${visibleText(activity.window.decorView)}" }
        view.performClick()
        settle(300)
    }

    private fun find(root: View, text: String): View? = when {
        root is TextView && root.isShown && root.text.toString() == text -> root
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), text) }
        else -> null
    }

    /** The text of every shown text view, top to bottom. */
    fun visibleText(root: View): List<String> = when {
        !root.isShown -> emptyList()
        root is TextView -> listOf(root.text.toString()).filter { it.isNotBlank() }
        root is ViewRootForTest -> root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false)
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }
        root is ViewGroup -> (0 until root.childCount).flatMap { visibleText(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws the view into a PNG file. */
    fun screenshot(root: View, file: File): File {
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
