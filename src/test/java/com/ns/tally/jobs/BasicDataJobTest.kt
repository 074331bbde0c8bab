/*
 * Drives the basic-data screen end to end against a StubServer on the loopback address. The test
 * first seeds a book, an account, a category, a project and one expense tied to that project
 * through Backend calls, then signs the app in and acts only through on-screen labels. The
 * category steps cover adding a category and a sub-category, a refused over-long name,
 * re-parenting with an order, and hiding and showing a parent. The later steps add one row to each
 * of the other four collections through addRow. The test ends by deleting the seeded project with
 * a replacement and reading the entry back from the server to see where it went.
 */
package com.ns.tally.jobs

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.allowPatch
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.pressBeside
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

/** Job 8: categories, projects, project groups, merchants and members: added, edited, hidden and shown, deleted with a replacement. */
@RunWith(RobolectricTestRunner::class)
class BasicDataJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    /**
     * stub.start() runs while the field is initialised, so the server is listening before the test
     * logs in; the port it returns forms the one base address that both Backend and the app's
     * sign-in use.
     */
    private val server = "http://127.0.0.1:${stub.start()}"

    init { allowPatch() }

    @After fun stop() = stub.stop()

    /**
     * Adds a row through the collection's dialog: press the add button named after the collection,
     * type the name, and, only when parent is given, open the parent picker (which starts at 无)
     * and choose that parent by its label.
     */
    private fun addRow(collection: String, name: String, parent: String? = null) {
        rule.press("新增$collection")
        rule.type("名称", name)
        parent?.let { rule.press("无"); rule.press(it) }
        rule.press("保存")
        // Waiting for the 名称 field to go means the dialog has closed, so the caller's next check
        // reads the list, not the dialog.
        rule.waitForNoText("名称")
    }

    @Test
    fun eachCollectionAddEditHideAndDeleteWithAReplacement() {
        // register = true creates the user on the fresh stub; the returned Backend carries that
        // session for every seeding call below.
        val backend = Backend(server).login("ji@example.com", "secret-1", register = true)
        val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")
        // Posts body under this book and keeps only the new row's id, which later rows use to
        // point at it.
        fun add(path: String, body: JSONObject) = backend.json("/books/$book/$path", "POST", body).getString("id")
        val cash = add("accounts", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        val food = add("categories", JSONObject().put("name", "餐饮").put("kind", "EXPENSE"))
        val renovation = add("projects", JSONObject().put("name", "装修"))
        // The only entry using 装修; because of it, deleting that project later asks for a
        // replacement, and its id finds it again at the end.
        val paint = add("transactions", JSONObject().put("operationId", "op-1").put("kind", "EXPENSE").put("amount", "9900").put("accountId", cash)
            .put("categoryId", food).put("occurredAt", Instant.now().toString()).put("memo", "油漆").put("schemaVersion", 1).put("fields", JSONObject()).put("projectId", renovation))

        val app = ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("ji@example.com", "secret-1", server)
        rule.press("基础资料")
        // Waiting for the seeded category's row means the screen has loaded the server's data
        // before the first press.
        rule.waitForText("餐饮 · 支出")
        // A category and a sub-category of it.
        rule.press("新增分类")
        rule.type("名称", "交通")
        rule.press("保存")
        rule.waitForText("交通 · 支出")
        rule.press("新增分类")
        rule.type("名称", "地铁")
        // 一级分类 opens the parent picker; choosing 交通 makes 地铁 its child, so the row reads parent /
        // child.
        rule.press("一级分类")
        rule.press("交通")
        rule.press("保存")
        rule.waitForText("交通 / 地铁 · 支出")
        // Edited: name, parent and order; a name past 40 characters is refused.
        rule.pressBeside("编辑", "交通 / 地铁 · 支出")
        // 41 characters, one past the limit that the error names; the dialog stays open, so the
        // next type replaces the text.
        rule.type("名称", "公".repeat(41))
        rule.press("保存")
        rule.waitForText("名称过长")
        rule.type("名称", "公交地铁")
        // The parent picker now shows the current parent 交通; choosing 餐饮 moves the sub-category
        // under 餐饮.
        rule.press("交通")
        rule.press("餐饮")
        rule.type("排序", "5")
        rule.press("保存")
        rule.waitForText("餐饮 / 公交地铁 · 支出")
        // Hiding a category hides what sits under it too.
        rule.pressBeside("停用", "餐饮 · 支出")
        rule.waitForText("餐饮 / 公交地铁 · 已隐藏 · 支出")
        // The parent's own row now carries the marker, so it is matched with it in order to show
        // it again.
        rule.pressBeside("启用", "餐饮 · 已隐藏 · 支出")
        rule.waitForText("餐饮 / 公交地铁 · 支出")

        rule.press("项目分组")
        addRow("项目分组", "家装")
        rule.waitForText("家装")
        rule.press("项目")
        addRow("项目", "厨房", "家装")
        rule.waitForText("家装 / 厨房")
        rule.press("商家")
        addRow("商家", "超市")
        rule.waitForText("超市")
        rule.press("记账成员")
        addRow("记账成员", "妈妈")
        rule.waitForText("妈妈")

        // A project still in use goes only with a replacement, which its entries then show.
        rule.press("项目")
        // 装修 has the seeded entry, so the notice counts 1 entry and 0 children.
        rule.pressBeside("删除", "装修")
        rule.waitForText("仍有 1 笔流水、0 个下级使用它；删除后改用替代项。")
        rule.press("不替代")
        rule.press("家装 / 厨房")
        rule.press("确认删除")
        rule.waitForNoText("装修")
        // Read from the server rather than the screen, so the check shows the server moved the
        // entry to the replacement project.
        val entry = backend.json("/books/$book/transactions").getJSONArray("items").objects().first { it.getString("id") == paint }
        assertEquals("厨房", entry.getString("projectName"))
        app.close()
    }
}
