package com.ns.tally.jobs

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 11: a sentence becomes two drafts; one is completed, saved as a new version and confirmed (a
 * stale confirm refused first), the other cancelled; a confirm whose answer is lost is recovered once.
 */
@RunWith(RobolectricTestRunner::class)
class AgentJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var stub = StubServer()
    private val port = stub.start()
    private val server = "http://127.0.0.1:$port"
    private val backend = Backend(server).login("al@example.com", "secret-1", register = true)
    private val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
    private val drafts = "/books/$book/agent/drafts"

    init {
        allowPatch()
        backend.call("/books/$book/accounts", "POST", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "10000"))
        backend.call("/books/$book/categories", "POST", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
    }

    @After fun stop() = stub.stop()

    private fun items() = backend.json("/books/$book/transactions").getJSONArray("items").objects()

    private fun listDrafts() = JSONArray(backend.call(drafts)).objects()

    /** Picks the account and category of the card's draft, confirms its time as proposed and saves the new version. */
    private fun complete(card: Int) {
        rule.press("请选择", card)
        rule.press("现金")
        rule.press("请选择用途分类", card)
        rule.press("使用「餐饮」大类")
        // The card's one check box: "采用上述时间".
        rule.onAllNodes(isToggleable())[card].performSemanticsAction(SemanticsActions.OnClick)
        rule.press("判断已更新 · 保存修改")
        rule.waitForText("第2版 · 本地规则解析")
    }

    @Test
    fun sentenceToConfirmedAndCancelledEntries() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("al@example.com", "secret-1", server)
        // The screen keeps its text per book, so typing waits until the book is chosen.
        rule.waitForText("家庭")
        rule.press("助手")
        rule.waitForText("本地规则解析 · 未连接大模型")
        rule.onNode(hasText("生成待确认条目") and hasClickAction()).assertIsNotEnabled()
        rule.type("描述这次收支", "早餐包子鸡蛋共3.5元，午餐烤肉饭15元")
        rule.press("生成待确认条目")
        rule.waitForText("已生成 2 条待确认条目，请逐条核对后确认入账。")
        val (breakfast, lunch) = listOf("早餐包子鸡蛋", "午餐烤肉饭").map { memo ->
            listDrafts().single { it.getJSONObject("proposal").getString("memo") == memo }
        }
        assertEquals(listOf("350", "1500"), listOf(breakfast, lunch).map { it.getJSONObject("proposal").getString("amount") })

        complete(0)
        // Another device revises the draft: the confirm of version 2 is refused and leaves no recovery.
        backend.call("$drafts/${breakfast.getString("id")}", "PATCH", JSONObject().put("baseVersion", 2).put("patch", JSONObject().put("memo", "早餐包子和鸡蛋")))
        rule.press("确认并入账", 0)
        rule.waitForText("条目已更新，请刷新后核对新版本")
        assertEquals(0, rule.onAllNodesWithText("上次确认结果待核对").fetchSemanticsNodes().size)
        rule.press("刷新")
        rule.waitForText("第3版 · 本地规则解析")
        // The refreshed list keeps the server's order; only the completed draft can be confirmed.
        rule.onNode(hasText("确认并入账") and isEnabled()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("已入账")
        rule.waitForText("¥3.50")
        assertEquals(listOf("早餐包子和鸡蛋" to "350"), items().map { it.getString("memo") to it.getString("amount") })

        rule.press("取消预览", 0)
        rule.waitForText("已取消")
        rule.press("刷新")
        rule.waitForText("午餐烤肉饭 · 未入账")
        assertEquals(setOf("CONFIRMED", "CANCELLED"), listDrafts().map { it.getString("status") }.toSet())

        // A confirm fails with the server gone, so its outcome is unknown. The request is taken as having
        // reached the server (the backend confirms the same version and hash): the pending card's retry
        // must answer that confirm, not make a second entry.
        rule.type("描述这次收支", "晚餐面条12元")
        rule.press("生成待确认条目")
        rule.waitForText("已生成 1 条待确认条目，请逐条核对后确认入账。")
        complete(0)
        stub.stop()
        rule.press("确认并入账", 0)
        rule.waitForText("上次确认结果待核对")
        stub = StubServer(stub.data).also { it.start(port) }
        val dinner = listDrafts().first { it.getString("status") == "READY" }
        backend.call("$drafts/${dinner.getString("id")}/confirm", "POST", JSONObject().put("baseVersion", 2)
            .put("contentHash", dinner.getString("contentHash")).put("confirmation", "CONFIRM_ENTRY"))
        rule.press("查询原操作")
        rule.waitForText("¥12.00")
        assertEquals(0, rule.onAllNodesWithText("上次确认结果待核对").fetchSemanticsNodes().size)
        assertEquals(2, items().size)
        // The book's reload after the confirm runs in the screen's scope: leaving before it ends would cancel it.
        rule.waitForNoText("同步中…")
        rule.press("流水")
        rule.waitForText("晚餐面条", substring = true)
    }
}
