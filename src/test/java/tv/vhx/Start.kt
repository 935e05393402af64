package tv.vhx

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example (README): starts the program from its launcher under Robolectric, prints the
 * visible text of the screen and writes a screenshot of it.
 *   mvn test -Dtest=Start                  the phone launcher
 *   mvn test -Dtest=Start -Dlauncher=tv    the TV (leanback) launcher
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class Start {

    @Test
    fun start() {
        val tv = System.getProperty("launcher") == "tv"
        if (tv) RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-xhdpi")
        val activity = Screens.launch(if (tv) Intent.CATEGORY_LEANBACK_LAUNCHER else Intent.CATEGORY_LAUNCHER)
        val root = activity.window.decorView
        // Time passes as on a display: a frame each 50 ms draws the screen (which lays out what came in meanwhile).
        val frame = Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888))
        val end = System.currentTimeMillis() + System.getProperty("settle.millis", "2000").toLong()
        while (System.currentTimeMillis() < end) {
            Screens.advance(50)
            root.draw(frame)
        }
        println("=== ${activity.javaClass.name} shows:")
        Screens.visibleText(root).forEach { println("  $it") }
        val file = File(System.getProperty("screenshot.dir", "target/screens"), if (tv) "tv.png" else "phone.png")
        println("=== screenshot: ${Screens.screenshot(root, file).absolutePath}")
    }
}
