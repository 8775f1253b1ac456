package com.valtaza.brakelights

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The host's part of a start, with Robolectric as the phone: the stand-ins of stubs/ run on this
 * machine, the manifest's launcher activity starts, each screen it leads on to comes up, and the
 * one it rests on is printed and drawn to target/start.png. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        var screen: Activity = launch()
        while (idleMainUntil(3_000) { shadowOf(screen).peekNextStartedActivity() != null }) {
            screen = next(screen)
        }
        idleMainUntil(500) { false }
        println("SCREEN: ${screen.javaClass.simpleName}")
        fun texts(view: View): List<String> = when {
            !view.isShown -> listOf()
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString())
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> listOf()
        }
        texts(screen.window.decorView).filter { it.isNotBlank() }.forEach { println("  $it") }
        val root = screen.window.decorView
        val picture = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(picture))
        val file = File("target/start.png")
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("PICTURE: ${file.absolutePath}")
    }
}
