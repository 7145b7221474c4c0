/*
 * Runs as a one-test Robolectric class with native graphics, so the decor view can really be drawn
 * into a bitmap; the compose rule launches MainActivity before start runs.
 */
package com.Quavafen

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command's runner (not part of the suite): launches MainActivity through the real
 * QuavafenApp, prints the texts on the first screen and writes a PNG of it under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets the first composition settle before its semantics are read.
        rule.waitForIdle()
        println("First screen:")
        // The unmerged tree is walked so texts merged into a parent node are each listed.
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        rule.runOnIdle {
            val view = rule.activity.window.decorView
            // Inside runOnIdle the view has been laid out; a zero width or height would make
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/start-screen.png")
            // PNG is lossless, so the quality value 100 is ignored; the target directory must
            // already exist or opening the stream fails.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }

    /**
     * Depth-first: a node's Text entries, then its EditableText, then its children; blank strings
     * are dropped, so an empty text field adds nothing.
     */
    private fun texts(node: SemanticsNode): List<String> =
        ((node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)) +
            node.children.flatMap { texts(it) }).filter { it.isNotBlank() }
}
