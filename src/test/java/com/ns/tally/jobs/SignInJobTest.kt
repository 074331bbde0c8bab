/*
 * Walks the sign-in screen through registration, a relaunch that keeps the session, and a fresh
 * install, all against a StubServer this test starts itself. fill() types the email, password and
 * this stub's address into the fields found by their labels. Each step then checks the screen that
 * follows: the new-book prompt once signed in, or the server's refusal message.
 */
package com.ns.tally.jobs

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.MainActivity
import com.ns.tally.freshInstall
import com.ns.tally.stub.StubServer
import com.ns.tally.press
import com.ns.tally.type
import com.ns.tally.waitForText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: register, reopen signed in, sign in again from a fresh install, and the server's refusals. */
@RunWith(RobolectricTestRunner::class)
class SignInJobTest {
    /**
     * The rule is empty, so the test launches MainActivity itself, more than once.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    /**
     * start() returns the port it bound, which the form then gets as the server address.
     */
    private val server = "http://127.0.0.1:${stub.start()}"

    @After fun stop() = stub.stop()

    private fun fill(email: String, password: String) {
        rule.type("邮箱", email)
        rule.type("密码", password)
        rule.type("服务器地址", server)
    }


    @Test
    fun registerReopenAndSignInAgain() {
        var app = ActivityScenario.launch(MainActivity::class.java)
        fill("ada@example.com", "")
        // An empty password is refused before anything is sent.
        rule.onNode(hasText("注册") and hasClickAction()).assertIsNotEnabled()
        fill("ada@example.com", "secret-1")
        rule.onNode(hasText("注册") and hasClickAction()).assertIsEnabled()
        rule.press("注册")
        rule.waitForText("新建账本")

        // A new MainActivity finds the session kept.
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("新建账本")

        // A fresh install: no session, no cache.
        app.close()
        // After freshInstall() the relaunched app shows the sign-in form again, as the wait for
        // the server-address field checks.
        freshInstall()
        app = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("服务器地址")
        fill("ada@example.com", "wrong")
        rule.press("登录")
        // A wrong password is refused with the wrong-email-or-password message.
        rule.waitForText("邮箱或密码错误")
        fill("ada@example.com", "secret-1")
        // Registering the same email a second time is refused; pressing 登录 with the same filled
        // fields then succeeds.
        rule.press("注册")
        rule.waitForText("该邮箱已注册")
        rule.press("登录")
        rule.waitForText("新建账本")
        app.close()
    }
}
