/*
 * Starts the app the way a launcher would, by resolving the single MAIN/LAUNCHER activity of the
 * package and building it from that intent. It then idles, prints every Compose text and writes a
 * PNG of the decor view. When the start.backend property is "true", the app is first pointed at a
 * local backend server.
 */
package com.fenvobex.pocketguard

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.fenvobex.pocketguard.stubs.BackendServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test (surefire's default includes skip it): runs the app in Robolectric as a phone's launcher
 * would, prints every text on the screen and saves a screenshot. `mvn -B test -Dtest=AppStart`
 * (`-Dstart.backend=true` runs it against the stand-in backend server).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test fun start() {
        val screen = ComposeScreen()
        if (System.getProperty("start.backend") == "true") BackendServer().start().pointApp()
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // single() fails the run if the package declares no launcher activity or more than one.
        val target = app.packageManager.queryIntentActivities(launch, 0).single().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(target) as Class<android.app.Activity>,
            launch.setClassName(app, target)).setup().get()
        // Five rounds of 200 ms give first frames and any opening dialog a second to settle before
        // the texts are read.
        screen.idle(200)
        screen.texts().forEach { println("SCREEN: $it") }
        val v = activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        // The relative path resolves against the working directory, and opening the stream fails
        // if its target folder does not exist.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT target/start.png ${v.width}x${v.height}")
    }
}
