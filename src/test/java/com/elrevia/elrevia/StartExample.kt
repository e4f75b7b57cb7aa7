package com.elrevia.elrevia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The README's start command, not a test (the pom leaves it out of `mvn test`): it does the host's
 * part and no more. Android creates App from the manifest and opens the launcher's activity; the
 * splash runs through, the cities load from the backend, and the texts on the screen are printed
 * and its picture saved as target/city-list.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val activity = launchApp(splash = true).setup().get()
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        runCatching { waitFor(5) { activity.adapter!!.cities.isNotEmpty() } }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)

        val screen = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        screen.descendants().filterIsInstance<TextView>().filter { it.isShown && it.text.isNotEmpty() }
                .forEach { println(it.text) }
        shadowOf(activity).nextStartedActivity?.let { println("== opened on top: ${it.component!!.shortClassName}") }

        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        File("target/city-list.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
