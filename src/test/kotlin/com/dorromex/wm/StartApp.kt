package com.dorromex.wm

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (README): runs the stand-ins from stubs/ on 127.0.0.1, points the app's settings at
 * them, launches MainActivity under Robolectric, lets the licence check and the weather load finish and
 * saves what the screen shows to target/start.png. Not part of the test suite (run with -Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @Test
    fun start() {
        TestEnv.pointAppAtStubs(ApplicationProvider.getApplicationContext())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Weather Monitor started; screen saved to ${file.absolutePath}")
    }
}
