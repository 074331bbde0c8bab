/*
 * Drives the account screen end to end under Robolectric against a StubServer on a local port. A
 * user and a book are first created through Backend. The app is then launched, signed in and
 * operated by label through the shared press, type and wait helpers. Two accounts are added, one
 * is renamed, and one is disabled, checked absent from the new-entry form, then enabled again.
 */
package com.ns.tally.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.allowPatch
import com.ns.tally.press
import com.ns.tally.pressBeside
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.type
import com.ns.tally.waitForNoText
import com.ns.tally.waitForText
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 7: accounts added with opening balances, renamed, disabled (then not offered) and enabled again. */
@RunWith(RobolectricTestRunner::class)
class AccountsJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    /**
     * The stub starts when the test instance is built, so its port is known before the test runs;
     * stop() shuts it down after each test.
     */
    private val server = "http://127.0.0.1:${stub.start()}"

    init { allowPatch() }

    @After fun stop() = stub.stop()

    private fun addAccount(name: String, kind: String?, opening: String) {
        rule.press("添加账户")
        rule.type("名称", name)
        // A null kind keeps the default, shown as 银行卡. Otherwise the default is pressed to open
        // the choices and the given kind is picked.
        kind?.let { rule.press("银行卡"); rule.press(it) }
        rule.type("期初余额（元）", opening)
        rule.press("保存")
        // Waiting for the opening-balance field to disappear confirms the dialog has closed before
        // the next step.
        rule.waitForNoText("期初余额（元）")
    }

    @Test
    fun addRenameDisableAndEnable() {
        val backend = Backend(server).login("ha@example.com", "secret-1", register = true)
        backend.call("/books", "POST", JSONObject().put("name", "家庭"))
        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("ha@example.com", "secret-1", server)
        rule.press("账户")
        addAccount("招商银行", null, "1000")
        rule.waitForText("¥ 1,000.00")
        addAccount("白金卡", "信用卡", "-500.5")
        // An opening balance of -500.5 yuan must be shown with two decimals as -500.50.
        rule.waitForText("¥ -500.50")
        rule.pressBeside("改名", "白金卡 · 信用卡")
        rule.type("名称", "白金信用卡")
        rule.press("保存")
        rule.waitForText("白金信用卡 · 信用卡")

        rule.pressBeside("停用", "招商银行 · 银行卡")
        rule.waitForText("招商银行 · 银行卡 · 已停用")
        // A disabled account is not offered for a new entry.
        rule.press("记一笔")
        rule.press("白金信用卡")
        // This hint shows the entry form is open, so the count below is taken on that form.
        rule.waitForText("正式入账需要网络；草稿不计入余额与报表。")
        assertEquals(0, rule.onAllNodesWithText("招商银行").fetchSemanticsNodes().size)
        rule.press("取消编辑")
        rule.waitForNoText("正式入账需要网络；草稿不计入余额与报表。")
        rule.pressBeside("启用", "招商银行 · 银行卡 · 已停用")
        rule.waitForText("招商银行 · 银行卡")
        rule.waitForNoText("已停用", substring = true)
        app.close()
    }
}
