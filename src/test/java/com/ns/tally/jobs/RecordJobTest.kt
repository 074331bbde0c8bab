/*
 * Drives the record flow end to end under Robolectric against a StubServer that each test instance
 * starts for itself. While the base class is being constructed, it registers a user through
 * Backend, creates a book and seeds two accounts, two categories and a project, all before any
 * activity launches. Tests then call open() to launch MainActivity and sign in through the form,
 * and they press and type by visible text. Outcomes are checked twice: on screen, and by reading
 * the book's transactions back through the same Backend client.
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
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 5's book: two accounts, a category of each kind and a project; one test a class, as the app outlives its test. */
@RunWith(RobolectricTestRunner::class)
abstract class RecordJobBase {
    /**
     * The rule is empty, so each test launches its own activity through open().
     */
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * This is a var because the offline test swaps in a new StubServer built from this one's data;
     * stop() then stops whichever stub is current.
     */
    protected var stub = StubServer()
    /**
     * The port is kept so that a replacement stub can start on the same address the app has
     * already signed in to.
     */
    protected val port = stub.start()
    protected val server = "http://127.0.0.1:$port"
    /**
     * Field initialisers run in order, so the stub is already running when this login happens;
     * register = true creates the user that open() later signs in as.
     */
    private val backend = Backend(server).login("ed@example.com", "secret-1", register = true)
    protected val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")

    init {
        allowPatch()
        // Amounts are sent as strings; the bank card opens at "0", so the 20 transferred in the
        // test is the ¥ 20.00 the accounts screen waits for.
        add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "10000"))
        add("accounts", JSONObject().put("name", "银行卡").put("kind", "BANK").put("openingBalance", "0"))
        add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        add("categories", JSONObject().put("name", "工资").put("kind", "INCOME"))
        add("projects", JSONObject().put("name", "装修"))
    }

    /**
     * This stops the current stub, which after the offline test's restart is the replacement.
     */
    @After fun stop() = stub.stop()

    /**
     * Paths are relative to the seeded book; the call returns the new row's id.
     */
    protected fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")

    /**
     * This reads the server's own view of the book's transactions, independent of what the screen
     * shows.
     */
    protected fun items() = backend.json("/books/$book/transactions").getJSONArray("items").objects()

    protected fun memos() = items().map { it.getString("memo") }

    /**
     * Waiting until the confirming indicator is gone means later checks see the save's outcome
     * rather than its in-flight state.
     */
    protected fun save() {
        rule.press("保存流水")
        rule.waitForNoText("正在确认…")
    }

    /**
     * The activity is launched before signing in, and the sign-in uses the same server address;
     * the home screen's monthly-income label marks the end of sign-in.
     */
    protected fun open(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also {
        rule.signIn("ed@example.com", "secret-1", server)
        rule.waitForText("本月收入")
    }
}

/** Job 5: an expense (with a custom field the backend checks), an income, a transfer and an adjustment, each with what its kind takes. */
class RecordJobTest : RecordJobBase() {
    @Test
    fun eachKindWithWhatItTakes() {
        // The book's newest field schema asks expenses for a whole number of people.
        stub.data.books.getValue(book).schemas[2] = JSONArray().put(JSONObject().put("id", "people").put("label", "人数").put("type", "integer")
            .put("required", true).put("enabled", true).put("order", 1).put("kinds", JSONArray().put("EXPENSE")))
        // The activity opens only after the schema change, so the form has the required people
        // field when it is built.
        val app = open()

        rule.press("记一笔")
        // "3.456" has three decimals and is refused with the at-most-two-decimals message; "12.5"
        // is then accepted and later shown as ¥ 12.50.
        rule.type("金额（元）", "3.456")
        save()
        rule.waitForText("请输入最多两位小数的金额")
        rule.type("金额（元）", "12.5")
        // A sub-category made on the spot, from the category picker.
        rule.press("餐饮")
        rule.press("新增子分类")
        rule.type("名称", "早餐")
        rule.press("保存")
        rule.waitForText("餐饮 / 早餐")
        rule.press("未指定")
        rule.press("装修")
        rule.type("备注", "早饭")
        rule.type("人数 *", "三位 three")
        save()
        rule.waitForText("人数应为整数")
        rule.type("人数 *", "3")
        save()
        rule.waitForText("¥ 12.50")

        rule.press("记一笔")
        rule.press("收入")
        rule.type("金额（元）", "5000")
        rule.press("请选择用途分类")
        // This chooses the top-level 工资 category itself rather than a sub-category.
        rule.press("使用「工资」大类")
        rule.type("备注", "十二月工资")
        save()
        rule.waitForText("¥ 5,000.00")

        rule.press("记一笔")
        rule.press("转账")
        rule.type("金额（元）", "20")
        rule.type("备注", "存钱")
        save()
        // A transfer is refused until a distinct incoming account is chosen; 银行卡 differs from the
        // default paying account.
        rule.waitForText("请选择不同的转入账户")
        rule.press("请选择")
        rule.press("银行卡")
        save()
        // The form's save button disappearing means the save went through.
        rule.waitForNoText("保存流水")

        rule.press("记一笔")
        rule.press("余额调整")
        rule.type("核对后的余额（元）", "50")
        rule.type("备注", "盘点")
        save()
        rule.waitForNoText("保存流水")

        rule.press("账户")
        rule.waitForText("¥ 50.00")
        rule.waitForText("¥ 20.00")
        rule.press("流水")
        listOf("早饭", "十二月工资", "存钱", "盘点").forEach { rule.waitForText(it) }
        // The memos are compared as a set, so the order in which the server returns items does not
        // matter.
        assertEquals(setOf("早饭", "十二月工资", "存钱", "盘点"), memos().toSet())
        val breakfast = items().first { it.getString("memo") == "早饭" }
        // The category name is that of the sub-category created on the spot, not its parent 餐饮.
        assertEquals(listOf("早餐", "装修", "3"), listOf(breakfast.getString("categoryName"), breakfast.getString("projectName"), breakfast.getJSONObject("fields").getString("people")))
        app.close()
    }

}

/** Job 5: an outcome lost offline is confirmed once by the retry; a draft stays on the device. */
class RecordOfflineJobTest : RecordJobBase() {
    @Test
    fun anUnknownOutcomeIsRetriedOnceAndADraftStaysOnTheDevice() {
        val app = open()

        rule.press("记一笔")
        rule.type("金额（元）", "8")
        rule.type("备注", "离线早饭")
        // The stub is stopped just before saving, so the request fails without a known outcome.
        stub.stop()
        save()
        rule.waitForText("联网确认 / 重试原操作")
        // The new stub shares the old stub's data and port, so the app's stored server address
        // reaches it and sees the same book.
        stub = StubServer(stub.data).also { it.start(port) }
        rule.press("联网确认 / 重试原操作")
        rule.waitForText("¥ 8.00")
        rule.press("记一笔")
        rule.type("金额（元）", "1")
        rule.type("备注", "草稿一")
        rule.press("存为草稿")
        rule.waitForText("草稿已保存在本机，尚未入账")
        rule.press("流水")
        rule.waitForText("本机草稿 · 不计入余额")
        rule.waitForText("草稿一")
        // The server holds exactly one transaction, so the retry recorded the lost save once and
        // the local draft was never sent.
        assertEquals(listOf("离线早饭"), memos())
        app.close()
    }
}
