/*
 * Seeds a book with one income of 5,000.00 and three expenses, two of the four entries tied to a
 * project. It restores a copy that adds a custom select field, set on one expense, and checks the
 * overview screen against those numbers. The cards must show the month's totals and mask them on
 * demand. A category row and a project row each open the ledger with a matching filter. On the
 * restored copy, the field report groups entries by the field's options.
 */
package com.ns.tally.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.stub.payloadSha256
import com.ns.tally.waitForNoText
import com.ns.tally.waitForText
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 3: the month's cards, amounts hidden and shown, report rows that open the ledger, field reports. */
@RunWith(RobolectricTestRunner::class)
class OverviewJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"

    @After fun stop() = stub.stop()

    @Test
    fun cardsHiddenAmountsReportRowsAndFieldReports() {
        val backend = Backend(server).login("cy@example.com", "secret-1", register = true)
        val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")
        val cash = add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        val food = add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        val takeaway = add("categories", JSONObject().put("name", "外卖").put("kind", "EXPENSE").put("parentId", food))
        val transport = add("categories", JSONObject().put("name", "交通").put("kind", "EXPENSE"))
        val salary = add("categories", JSONObject().put("name", "工资").put("kind", "INCOME"))
        val renovation = add("projects", JSONObject().put("name", "装修"))
        // project defaults to null, and put with null leaves projectId out.
        fun record(kind: String, amount: String, category: String, memo: String, project: String? = null) = add("transactions",
            JSONObject().put("operationId", memo).put("kind", kind).put("amount", amount).put("accountId", cash).put("categoryId", category)
                .put("occurredAt", Instant.now().toString()).put("memo", memo).put("schemaVersion", 1).put("fields", JSONObject()).put("projectId", project))
        // The income also carries 装修, so the project row counts it with 地铁.
        record("INCOME", "500000", salary, "工资", renovation)
        val lunch = record("EXPENSE", "3000", food, "午饭")
        record("EXPENSE", "1250", transport, "地铁", renovation)
        // 披萨 sits under 外卖, a child of 餐饮, so the 餐饮 row leaves it out.
        record("EXPENSE", "2000", takeaway, "披萨")

        // A copy of the book with a custom field comes back through restore, as a backup file would.
        val backup = backend.json("/books/$book/backup")
        val payload = backup.getJSONObject("payload")
        payload.getJSONArray("fieldSchemas").put(JSONObject().put("version", 2).put("fields", JSONArray().put(JSONObject().put("id", "who").put("label", "为谁")
            .put("type", "select").put("required", false).put("enabled", true).put("order", 1).put("kinds", JSONArray().put("EXPENSE"))
            .put("options", JSONArray().put(JSONObject().put("id", "me").put("label", "自己").put("enabled", true)).put(JSONObject().put("id", "kid").put("label", "孩子").put("enabled", true))))))
        // Only 午饭 moves to schema version 2 with who = kid; the other entries keep version 1 and
        // no fields.
        payload.getJSONArray("transactions").objects().first { it.getString("id") == lunch }.put("schemaVersion", 2).put("fields", JSONObject().put("who", "kid"))
        // payloadSha256 is recomputed after the edit, since restore receives the hash with the
        // backup.
        backend.call("/books/restore", "POST", backup.put("sha256", payloadSha256(payload)))

        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("cy@example.com", "secret-1", server)
        rule.waitForText("¥ 5,000.00")
        // Expenses 3000 + 1250 + 2000 = 6250 fen, shown as ¥ 62.50.
        rule.waitForText("¥ 62.50")
        rule.press("隐藏金额")
        rule.waitForNoText("¥ 5,000.00")
        // Hidden amounts are masked, not removed.
        rule.waitForText("¥ ••••")
        rule.press("显示金额")
        rule.waitForText("¥ 5,000.00")

        // The row counts the category's own expenses, and opens just those, not its sub-category's.
        rule.press("餐饮 · 1 笔")
        // The ledger opens with the category-only filter applied and the count of the row it came
        // from.
        rule.waitForText("已应用筛选 · 仅该分类 · 当前 1 笔")
        rule.waitForText("午饭")
        rule.waitForNoText("披萨")
        rule.waitForNoText("地铁")
        rule.press("概览")
        // A dimension row opens all its entries, the income too, with no kind left from the category row.
        rule.press("装修 · 2 笔")
        rule.waitForText("已应用筛选 · 当前 2 笔")
        rule.waitForText("地铁")
        rule.waitForText("工资")
        rule.waitForNoText("午饭")

        rule.press("概览")
        rule.press("家庭")
        // The restored copy is the only book with the field, so the field report is read there.
        rule.press("家庭（恢复）")
        rule.waitForText("自己的视角")
        rule.press("选择字段")
        rule.press("为谁")
        // Only 午饭 carries kid, so that option's row counts 1.
        rule.waitForText("孩子 · 1 笔")
        app.close()
    }
}
