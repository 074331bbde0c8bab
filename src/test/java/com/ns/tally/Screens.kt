package com.ns.tally

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** The texts on the screen, top to bottom, as a person reads them. */
fun AndroidComposeTestRule<*, *>.texts(): List<String> {
    waitForIdle()
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty()) +
                node.children.flatMap(::walk)
        walk(root)
    }.filter { it.isNotBlank() }
}

/**
 * Saves the activity's window as a PNG: PixelCopy under GraphicsMode.NATIVE, since
 * captureToImage() waits for a frame that Robolectric never commits.
 */
fun AndroidComposeTestRule<*, *>.screenshot(activity: android.app.Activity, path: String) {
    waitForIdle()
    val window = activity.window
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals(PixelCopy.SUCCESS, result)
    File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
