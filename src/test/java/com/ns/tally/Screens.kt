package com.ns.tally

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isRoot
import java.io.File
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf

/** The texts on the screen, top to bottom, as a person reads them. */
fun ComposeTestRule.texts(): List<String> {
    waitForIdle()
    return onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
        fun walk(node: androidx.compose.ui.semantics.SemanticsNode): List<String> =
            (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty() +
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf(it.text) }.orEmpty()) +
                node.children.flatMap(::walk)
        walk(root)
    }.filter { it.isNotBlank() }
}

/** Waits for the condition, letting the main looper's clock run (frames, the app's network answers). */
private fun ComposeTestRule.waitFor(condition: () -> Boolean) =
    waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); condition() }

/** Waits, the app's network calls included, until a node shows the text. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) {
    try { waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("SCREEN: " + texts()); throw e }
}

/** Waits until no node shows the text any more. */
fun ComposeTestRule.waitForNoText(text: String, substring: Boolean = false) {
    waitFor { onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty() }
}

/** Types into the field with this label, replacing what it held, once it is open (a busy screen shuts its fields). */
fun ComposeTestRule.type(label: String, text: String) {
    try { waitFor { onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { println("SCREEN: " + texts()); throw e }
    onNode(hasText(label) and isEnabled()).performTextReplacement(text)
}

/** Signs in (or registers) through the sign-in form and waits for the shell. */
fun ComposeTestRule.signIn(email: String, password: String, server: String, register: Boolean = false) {
    type("邮箱", email)
    type("密码", password)
    type("服务器地址", server)
    press(if (register) "注册" else "登录")
    waitForText("新建账本")
}

/** Presses the button with this label (through its click action: touches miss under an activity the rule did not start). */
fun ComposeTestRule.press(label: String, index: Int = 0) {
    try { waitFor { onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes().size > index } } catch (e: Throwable) { println("SCREEN: " + texts()); throw e }
    onAllNodes(hasText(label) and hasClickAction())[index].performSemanticsAction(SemanticsActions.OnClick)
    waitForIdle()
}

/** Presses the button with this label on the row that shows [text] (lists here keep no fixed order). */
fun ComposeTestRule.pressBeside(label: String, text: String) {
    val y = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
    val buttons = onAllNodes(hasText(label) and hasClickAction()).fetchSemanticsNodes()
    press(label, buttons.indices.minBy { abs(buttons[it].boundsInRoot.center.y - y) })
}

/**
 * Saves the activity's window as a PNG: PixelCopy under GraphicsMode.NATIVE, since
 * captureToImage() waits for a frame that Robolectric never commits.
 */
fun ComposeTestRule.screenshot(activity: android.app.Activity, path: String) {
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
