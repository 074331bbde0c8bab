/*
 * Follows one user from an empty list of books through making, renaming and switching books,
 * stepping between months, reopening offline on the local cache, and coming back online. The stub
 * is a var with a kept port. The test can stop it and start a new StubServer over the same data on
 * that port, so the app reaches it again at the address it signed in with. Data another client
 * would write is posted straight through Backend. The app must show that data after a book switch
 * or on its next check.
 */
package com.ns.tally.jobs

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
import java.time.YearMonth
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 2: books made, renamed and switched; months; the cache offline; basic data reloaded when it changes. */
@RunWith(RobolectricTestRunner::class)
class BooksJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private var stub = StubServer()
    /**
     * The port is kept apart so the second StubServer can bind the same one.
     */
    private val port = stub.start()
    private val server = "http://127.0.0.1:$port"

    init { allowPatch() }

    @After fun stop() = stub.stop()

    /**
     * Waits first for the 名称 field to go and only then for the name, so the name still typed in
     * the field can't satisfy the check.
     */
    private fun newBook(name: String) {
        rule.press("新建账本")
        rule.type("名称", name)
        rule.press("保存")
        rule.waitForNoText("名称")
        rule.waitForText(name)
    }

    @Test
    fun booksMonthsOfflineCacheAndBasicDataReload() {
        val backend = Backend(server).login("bo@example.com", "secret-1", register = true)
        var app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("bo@example.com", "secret-1", server)
        rule.waitForText("还没有账本，先新建一个。")
        newBook("家庭")
        newBook("旅行")
        // 改名 acts on the book just made, 旅行; the final server check confirms it became 出差.
        rule.press("改名")
        rule.type("名称", "出差")
        rule.press("保存")
        rule.waitForNoText("名称")
        rule.waitForText("出差")

        // Another client records an income in 家庭 this month.
        val family = JSONArray(backend.call("/books")).objects().first { it.getString("name") == "家庭" }.getString("id")
        val cash = backend.json("/books/$family/accounts", "POST", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0")).getString("id")
        val salary = backend.json("/books/$family/categories", "POST", JSONObject().put("name", "工资").put("kind", "INCOME")).getString("id")
        // Amounts are in fen: 100000 shows below as ¥ 1,000.00.
        backend.call("/books/$family/transactions", "POST", JSONObject().put("operationId", "op-1").put("kind", "INCOME").put("amount", "100000")
            .put("accountId", cash).put("categoryId", salary).put("occurredAt", Instant.now().toString()).put("memo", "工资").put("schemaVersion", 1).put("fields", JSONObject()))

        // The switcher shows the current book 出差; pressing it lists the books and 家庭 is chosen.
        rule.press("出差")
        rule.press("家庭")
        rule.waitForText("¥ 1,000.00")
        // The expected label is the current month in Asia/Shanghai; YearMonth.toString prints it
        // as yyyy-MM.
        val month = YearMonth.now(ZoneId.of("Asia/Shanghai"))
        rule.press("‹ 上月")
        rule.waitForText(month.minusMonths(1).toString())
        rule.waitForNoText("¥ 1,000.00")
        rule.press("下月 ›")
        rule.waitForText("¥ 1,000.00")

        // The server can't be reached: the app reopens on its cache, and says so.
        stub.stop()
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        rule.waitForText("离线 · 显示本机缓存", substring = true)
        rule.waitForText("¥ 1,000.00")
        // A month never loaded has no snapshot: the notice names no cache and no time.
        rule.press("‹ 上月")
        rule.press("‹ 上月")
        rule.waitForText(month.minusMonths(2).toString())
        rule.waitForText("离线")
        rule.waitForNoText("显示本机缓存", substring = true)
        rule.press("下月 ›")
        rule.press("下月 ›")
        rule.waitForText("¥ 1,000.00")

        // Back online, the next check reloads; a category added elsewhere then shows.
        stub = StubServer(stub.data).also { it.start(port) }
        rule.waitForNoText("离线 · 显示本机缓存", substring = true)
        rule.press("基础资料")
        rule.waitForText("工资 · 收入")
        // Posted while the basic-data screen is open; the wait shows the app picks up the change
        // without a press.
        backend.call("/books/$family/categories", "POST", JSONObject().put("name", "奖金").put("kind", "INCOME"))
        rule.waitForText("奖金 · 收入")
        // Only 家庭 and the renamed 出差 remain on the server.
        assertEquals(setOf("家庭", "出差"), JSONArray(backend.call("/books")).objects().map { it.getString("name") }.toSet())
        app.close()
    }
}
