package com.evvinor.basalarea

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app as Android does, from the launch intent of its manifest, with Robolectric as the
 * host, and saves a picture of its window to target/start.png. Run with: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {
    @Test
    fun start() {
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the test fails here rather than drawing an empty screen.
        val intent = RuntimeEnvironment.getApplication().packageManager
            .getLaunchIntentForPackage("com.evvinor.basalarea")!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<Activity>
        // setup() takes the activity through create, start and resume, so the decor view is
        // measured and laid out. With zero width or height, createBitmap would throw.
        val window = Robolectric.buildActivity(activityClass, intent).setup().get().window.decorView
        val picture = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(picture))
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The app's window is in target/start.png")
    }
}
