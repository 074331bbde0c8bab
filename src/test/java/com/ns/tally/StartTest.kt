/*
 * Launches MainActivity under Robolectric and checks its first screen. The sign-in form's five
 * labels must all be among the texts that rule.texts() collects, and the clickable node labelled
 * 登录 must stay disabled until something is typed.
 */
package com.ns.tally

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheSignInForm() {
        assertTrue(rule.texts().containsAll(listOf("邮箱", "密码", "服务器地址", "登录", "注册")))
        // Nothing is typed yet, so neither way in is offered.
        rule.onNode(hasText("登录") and hasClickAction()).assertIsNotEnabled()
    }
}
