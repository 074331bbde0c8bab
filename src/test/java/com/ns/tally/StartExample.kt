package com.ns.tally

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (Surefire does not pick up this name): starts the app as a person would, prints the
 * texts on its first screen and saves target/start.png. Run it with
 * `mvn -q test -Dtest=StartExample`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.texts().forEach(::println)
        rule.screenshot(rule.activity, "target/start.png")
        println("screenshot: target/start.png")
    }
}
