/*
 * Seeds a book with 101 entries in the current month and restores a copy that adds a custom select
 * field set on one entry. The test then works the restored copy's ledger in the app. Paging is
 * checked on a month that spans two pages, and narrow tries each filter of the panel one at a time
 * against known counts. A new entry must record the custom field under its schema version. Last,
 * it keeps two drafts and, with the stub stopped, one entry whose save outcome is unknown, and
 * checks which of them can be deleted.
 */
package com.ns.tally.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.pressBeside
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.stub.payloadSha256
import com.ns.tally.type
import com.ns.tally.waitForNoText
import com.ns.tally.waitForText
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 4: the month's ledger narrowed by each filter of the panel, load more, and the local drafts. */
@RunWith(RobolectricTestRunner::class)
class LedgerJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * A var because the stub is stopped mid-test to leave a save's outcome unknown.
     */
    private var stub = StubServer()
    private val port = stub.start()
    private val server = "http://127.0.0.1:$port"

    @After fun stop() = stub.stop()

    /** Opens the panel, sets one filter, searches, expects [count] rows, then clears the panel again. */
    private fun narrow(count: Int, set: () -> Unit) {
        rule.press("筛选")
        set()
        rule.press("搜索")
        // The summary holds 当前 n 笔 among other text, hence the substring match.
        rule.waitForText("当前 $count 笔", substring = true)
        rule.press("筛选")
        rule.press("清除筛选")
        // Both waits make sure the panel is really cleared, so each narrow starts from the whole
        // month.
        rule.waitForNoText("清除筛选")
        rule.waitForNoText("已应用筛选", substring = true)
    }

    @Test
    fun filtersLoadMoreAndDrafts() {
        val backend = Backend(server).login("gu@example.com", "secret-1", register = true)
        val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")
        val cash = add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        val bank = add("accounts", JSONObject().put("name", "银行卡").put("kind", "BANK").put("openingBalance", "0"))
        val food = add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        val breakfast = add("categories", JSONObject().put("name", "早餐").put("kind", "EXPENSE").put("parentId", food))
        val salary = add("categories", JSONObject().put("name", "工资").put("kind", "INCOME"))
        val renovation = add("projects", JSONObject().put("name", "装修"))
        val now = Instant.now()
        // project defaults to null, and JSONObject.put with a null value removes the key, so
        // projectId is sent only when given.
        fun record(kind: String, amount: String, account: String, category: String, memo: String, at: Instant = now, project: String? = null) =
            add("transactions", JSONObject().put("operationId", memo).put("kind", kind).put("amount", amount).put("accountId", account)
                .put("categoryId", category).put("occurredAt", at.toString()).put("memo", memo).put("schemaVersion", 1).put("fields", JSONObject()).put("projectId", project))
        record("EXPENSE", "1000", cash, breakfast, "早饭")
        val dinner = record("EXPENSE", "5000", bank, food, "晚饭", project = renovation)
        record("INCOME", "100000", bank, salary, "工资")
        // 98 small incomes just before, so that the month takes two pages of 100.
        (1..98).forEach { record("INCOME", "100", bank, salary, "零钱$it", now.minusSeconds(it.toLong())) }
        // The copy that comes back through restore carries a custom field on 晚饭.
        val backup = backend.json("/books/$book/backup")
        val payload = backup.getJSONObject("payload")
        // Schema version 2 adds a select field who for expenses only, with the single option kid.
        payload.getJSONArray("fieldSchemas").put(JSONObject().put("version", 2).put("fields", JSONArray().put(JSONObject().put("id", "who").put("label", "为谁")
            .put("type", "select").put("required", false).put("enabled", true).put("order", 1).put("kinds", JSONArray().put("EXPENSE"))
            .put("options", JSONArray().put(JSONObject().put("id", "kid").put("label", "孩子").put("enabled", true))))))
        payload.getJSONArray("transactions").objects().first { it.getString("id") == dinner }.put("schemaVersion", 2).put("fields", JSONObject().put("who", "kid"))
        // The hash is recomputed over the edited payload; the restore makes a second book, 家庭（恢复）.
        backend.call("/books/restore", "POST", backup.put("sha256", payloadSha256(payload)))

        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("gu@example.com", "secret-1", server)
        rule.press("家庭")
        // The switcher opens from the current book, and the restored copy is chosen; every check
        // below runs on it.
        rule.press("家庭（恢复）")
        rule.press("流水")
        // The first page stops before 零钱98, so 加载更多 shows; after one more page nothing remains,
        // and the button goes.
        rule.waitForText("加载更多")
        rule.waitForNoText("零钱98")
        rule.press("加载更多")
        rule.waitForText("零钱98")
        rule.waitForNoText("加载更多")

        narrow(1) { rule.type("搜索备注", "早饭") }
        // 99 incomes: 工资 and the 98 small ones.
        narrow(99) { rule.press("全部类型"); rule.press("收入") }
        narrow(1) { rule.press("全部账户"); rule.press("现金") }
        // Picking a category means that category alone; without "仅该分类" its sub-categories count too.
        narrow(1) { rule.press("全部分类"); rule.press("餐饮") }
        // onNode needs exactly one toggleable node; switching 仅该分类 off adds 早饭 from 早餐 to 晚饭,
        // giving 2.
        narrow(2) { rule.press("全部分类"); rule.press("餐饮"); rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick) }
        // 40 to 60 yuan keeps only 晚饭 at 5000 fen.
        narrow(1) { rule.type("最低金额（元）", "40"); rule.type("最高金额（元）", "60") }
        // Narrows the field filter from any filled value to the option 孩子, which only 晚饭 carries.
        narrow(1) { rule.press("不限制字段"); rule.press("为谁"); rule.press("已填写（任意值）"); rule.press("孩子") }
        narrow(1) { rule.press("全部项目"); rule.press("装修") }

        // A custom field's value is recorded with the entry, under the schema version it was written with.
        rule.press("记一笔")
        rule.type("金额（元）", "3")
        rule.type("备注", "牛奶")
        rule.press("未填写")
        rule.press("孩子")
        rule.press("保存流水")
        rule.waitForNoText("正式入账需要网络；草稿不计入余额与报表。")
        val restored = JSONArray(backend.call("/books")).objects().first { it.getString("name") == "家庭（恢复）" }.getString("id")
        // limit=500 is above the 102 entries the book now holds, so one read reaches 牛奶.
        val milk = backend.json("/books/$restored/transactions?limit=500").getJSONArray("items").objects().first { it.getString("memo") == "牛奶" }
        assertEquals("kid" to 2, milk.getJSONObject("fields").getString("who") to milk.getInt("schemaVersion"))

        // Drafts kept on this device: one opens in the form, one is deleted; one of unknown outcome can't be.
        for (memo in listOf("草稿甲", "草稿乙")) {
            rule.press("记一笔")
            rule.type("金额（元）", "1")
            rule.type("备注", memo)
            rule.press("存为草稿")
            rule.waitForNoText("正式入账需要网络；草稿不计入余额与报表。")
        }
        // With the stub down, the next save can't learn whether it was recorded.
        stub.stop()
        rule.press("记一笔")
        rule.type("金额（元）", "2")
        rule.type("备注", "结果未知")
        rule.press("保存流水")
        rule.waitForText("联网确认 / 重试原操作")
        rule.press("关闭")
        rule.waitForText("等待确认入账结果")
        // Two clickable 删除, one for each draft; the entry of unknown outcome offers none.
        assertEquals(2, rule.onAllNodes(hasText("删除") and hasClickAction()).fetchSemanticsNodes().size)
        rule.pressBeside("打开", "草稿甲")
        rule.waitForText("草稿甲")
        rule.press("取消编辑")
        rule.pressBeside("删除", "草稿甲")
        rule.waitForNoText("草稿甲")
        rule.waitForText("草稿乙")
        // After 草稿甲 is deleted, one 删除 remains, for 草稿乙.
        assertEquals(1, rule.onAllNodes(hasText("删除") and hasClickAction()).fetchSemanticsNodes().size)
        app.close()
    }
}
