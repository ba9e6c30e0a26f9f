package com.selbelor.meet

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.relay.StandInRelay

/**
 * The start: the app as a phone starts it, under Robolectric, its host. LucidMeetApplication.onCreate
 * runs first, then MainActivity with RootView, the relay stand-in (stubs/relay) on loopback beside it.
 * It prints what the screen shows; with `-Dstart=<file.png>` (and native graphics,
 * `-Drobolectric.graphicsMode=NATIVE`) it also saves a picture of it, when native graphics load.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun `the start shows the welcome screen on a fresh install`() = StandInRelay().use { relay ->
        val started = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = started.get()
        val screen = Screen(activity)
        val texts = screen.texts()
        println("Lucid Meet shows (the relay stand-in: localhost:${relay.port}, its web front localhost:${relay.webPort}):")
        texts.forEach { println("  $it") }
        System.getProperty("start")?.takeIf { it.isNotEmpty() }?.let { picture(activity.window.decorView, File(it)) }
        started.pause().stop().destroy()
        assertTrue(texts.toString(), "Sign in" in texts && texts.any { it.startsWith("Sign in with the username and password") })
    }

    /** Draws [view] into [file] as a PNG; without native graphics the picture is skipped, never the run. */
    private fun picture(view: android.view.View, file: File) {
        try {
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.absoluteFile.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("picture: none (${e.javaClass.simpleName}: ${e.message}; native graphics load on x86 only)")
        }
    }
}
