package com.solmetix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, the host here (README: "Start"). It brings up the stand-in
 * servers, points the app at them, launches MainActivity, accepts the disclaimer and writes a PNG
 * of the screen. Not part of the test suite (its name is not a test's).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-mdpi")
class StartApp {
    @Test
    fun start() {
        println("Stand-in servers at ${Stubs.server.url()}")
        val activity = Stubs.startMainActivity()
        Stubs.idleMainLooper()
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File(System.getProperty("start.png") ?: "target/start.png").absoluteFile
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $out")
    }
}
