/*
 * Seeds a book with 100.00 of opening cash, one expense of 30.00 and one income of 1,000.00, then
 * works one entry's detail view in the app. The expense is edited to 35.00, and the server must
 * store that edit as version 2 of the same entry. It is then refunded twice, 10 and 25, until the
 * refunds equal its amount and no refund button is left. Last, the income is deleted and the cash
 * account must show its opening balance again.
 */
package com.ns.tally.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.allowPatch
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.type
import com.ns.tally.waitForNoText
import com.ns.tally.waitForText
import java.time.Instant
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 6: a transaction's detail: edited as a new version, refunded until nothing is left, deleted. */
@RunWith(RobolectricTestRunner::class)
class DetailJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"

    init { allowPatch() }

    @After fun stop() = stub.stop()

    /**
     * Saves the form and waits for its footer notice to go, so the next step starts with the form
     * closed.
     */
    private fun save() {
        rule.press("保存流水")
        rule.waitForNoText("正式入账需要网络；草稿不计入余额与报表。")
    }

    @Test
    fun editRefundAndDelete() {
        val backend = Backend(server).login("fu@example.com", "secret-1", register = true)
        val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")
        val cash = add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "10000"))
        val food = add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        val salary = add("categories", JSONObject().put("name", "工资").put("kind", "INCOME"))
        // The memo doubles as operationId, so each call needs a distinct memo.
        fun record(kind: String, amount: String, category: String, memo: String) = add("transactions", JSONObject().put("operationId", memo)
            .put("kind", kind).put("amount", amount).put("accountId", cash).put("categoryId", category).put("occurredAt", Instant.now().toString())
            .put("memo", memo).put("schemaVersion", 1).put("fields", JSONObject()))
        val lunch = record("EXPENSE", "3000", food, "午饭")
        record("INCOME", "100000", salary, "奖金")

        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("fu@example.com", "secret-1", server)
        rule.press("流水")
        rule.press("午饭")
        rule.press("编辑")
        rule.waitForText("编辑流水")
        rule.type("金额（元）", "35")
        rule.type("备注", "午饭加饮料")
        save()
        rule.waitForText("午饭加饮料")
        // An edit keeps the same id and raises version from 1 to 2 instead of adding a row.
        assertEquals(2, backend.json("/books/$book/transactions").getJSONArray("items").objects().first { it.getString("id") == lunch }.getInt("version"))

        // 10 + 25 = 35, the edited amount, so the second refund leaves nothing to refund.
        for ((amount, memo) in listOf("10" to "退一部分", "25" to "退完")) {
            rule.press("午饭加饮料")
            rule.press("退款")
            rule.waitForText("记录退款")
            rule.type("金额（元）", amount)
            rule.type("备注", memo)
            save()
            rule.waitForText(memo)
        }
        rule.press("午饭加饮料")
        rule.waitForText("累计退款：¥ 35.00")
        // Once the refunds match the amount, no clickable 退款 is left.
        assertEquals(0, rule.onAllNodes(hasText("退款") and hasClickAction()).fetchSemanticsNodes().size)
        rule.press("关闭")

        rule.press("奖金")
        rule.press("删除")
        rule.press("确认")
        rule.waitForNoText("奖金")
        rule.press("账户")
        // 10000 opening − 3500 + 3500 refunded, with the income deleted, leaves 10000 fen, shown
        // as ¥ 100.00.
        rule.waitForText("¥ 100.00")
        app.close()
    }
}
