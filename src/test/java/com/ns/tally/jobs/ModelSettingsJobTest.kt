package com.ns.tally.jobs

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import com.ns.tally.Backend
import com.ns.tally.MainActivity
import com.ns.tally.allowPatch
import com.ns.tally.data.repo.objects
import com.ns.tally.press
import com.ns.tally.signIn
import com.ns.tally.stub.StubServer
import com.ns.tally.texts
import com.ns.tally.type
import com.ns.tally.waitForText
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Job 12: a connection added (a bad timeout and a missing name refused first), edited, tested and its models read
 * (failing, then against a model service in the test), enabled (a sentence becomes a model draft that is confirmed;
 * an answer without entries falls back to the rules), left for local rules and deleted; the day's quota and audit shown.
 */
@RunWith(RobolectricTestRunner::class)
class ModelSettingsJobTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val stub = StubServer()
    private val server = "http://127.0.0.1:${stub.start()}"
    private val backend = Backend(server).login("mo@example.com", "secret-1", register = true)
    private val book = backend.json("/books", "POST", JSONObject().put("name", "家庭")).getString("id")

    /** What the test's model service answers in each chat, and the last request it heard. */
    private var reply = ""
    private var heard = ""
    /** A model service of the OpenAI chat kind; its model list holds gpt-test. */
    private val model = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/v1") { exchange ->
            heard = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
            val answer = if (exchange.requestURI.path.endsWith("/models")) JSONObject().put("data", JSONArray().put(JSONObject().put("id", "gpt-test")))
                else JSONObject().put("choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", reply))))
            val bytes = answer.toString().toByteArray(Charsets.UTF_8)
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    init {
        allowPatch()
        backend.call("/books/$book/accounts", "POST", JSONObject().put("name", "现金").put("kind", "CASH").put("openingBalance", "0"))
        backend.call("/books/$book/categories", "POST", JSONObject().put("name", "交通").put("kind", "EXPENSE"))
    }

    @After fun stop() {
        stub.stop()
        model.stop(0)
    }

    private fun connections() = backend.json("/agent/connections").getJSONArray("connections")

    @Test
    fun addEditTestEnableAndDeleteAConnection() {
        ActivityScenario.launch(MainActivity::class.java)
        rule.signIn("mo@example.com", "secret-1", server)
        rule.waitForText("家庭")
        rule.press("助手")
        rule.press("去连接模型")
        rule.waitForText("当前使用本地规则")
        rule.press("新增连接")
        rule.type("模型 ID（可手填）", "gpt-test")
        rule.press("保存配置")
        rule.type("连接名称", "中转")
        rule.type("请求超时（5–120秒）", "200")
        rule.press("保存配置")
        rule.waitForText("请求超时应为5到120秒")
        assertEquals(0, connections().length())

        // Nothing answers on port 1 of this machine, so the test and the model list fail at once.
        rule.type("请求超时（5–120秒）", "5")
        rule.type("API 基础地址", "http://127.0.0.1:1/v1")
        rule.onAllNodes(isToggleable())[1].performSemanticsAction(SemanticsActions.OnClick)
        rule.type("API Key", "sk-local")
        rule.press("保存配置")
        rule.waitForText("配置已保存，可测试连接，通过后启用")
        rule.type("连接名称", "本机中转")
        rule.press("保存配置")
        rule.waitForText("已保存，密钥留空保留原值")
        // The button's label comes back once the save's reload is done.
        rule.waitForText("保存配置")
        val saved = connections().getJSONObject(0)
        assertEquals(listOf("本机中转", 2, true), listOf(saved.getString("name"), saved.getInt("version"), saved.getBoolean("hasApiKey")))
        assertFalse(saved.has("apiKey"))

        // Each reports the failure it met: the test with its latency, the list with the server's message.
        rule.press("测试连接")
        rule.waitForText("ms", substring = true)
        assertTrue(rule.texts().any { it.startsWith("连接失败") && it.endsWith("ms") })
        rule.press("读取列表")
        rule.waitForText("连接失败", substring = true)
        assertTrue(rule.texts().any { it.startsWith("连接失败") && !it.endsWith("ms") })

        // Pointed at the test's model service (a new address needs the key again), both succeed.
        rule.type("API 基础地址", "http://127.0.0.1:${model.address.port}/v1")
        rule.type("API Key", "sk-local")
        rule.press("保存配置")
        rule.waitForText("保存配置")
        rule.press("测试连接")
        rule.waitForText("连接正常", substring = true)
        rule.press("读取列表")
        rule.waitForText("已读取 1 个模型")

        rule.press("启用此连接")
        rule.waitForText("已启用连接；仅保存选择，不代表接口可用，请先测试连接。")
        assertEquals("model", backend.json("/agent/capabilities").getString("mode"))
        // With the connection chosen the assistant says so; the sentence goes to the model, whose entry becomes a draft.
        rule.press("返回")
        rule.waitForText("模型解析 · 本机中转 / gpt-test")
        reply = "```json\n" + JSONObject().put("entries", JSONArray().put(JSONObject().put("kind", "EXPENSE").put("amount", "20")
            .put("account", "现金").put("category", "交通").put("memo", "打车去机场"))) + "\n```"
        rule.type("描述这次收支", "打车去机场20元")
        rule.press("生成待确认条目")
        rule.waitForText("第1版 · 模型建议")
        assertTrue(heard.contains("打车去机场20元"))
        rule.onAllNodes(isToggleable())[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.press("判断已更新 · 保存修改")
        rule.waitForText("第2版 · 模型建议")
        rule.press("确认并入账")
        rule.waitForText("¥20.00")
        val item = backend.json("/books/$book/transactions").getJSONArray("items").objects().single()
        assertEquals(listOf("打车去机场", "2000"), listOf(item.getString("memo"), item.getString("amount")))
        // An answer that holds no entries falls back to the rules parser, with a warning.
        reply = "好的，已记下。"
        rule.type("描述这次收支", "地铁4元")
        rule.press("生成待确认条目")
        rule.waitForText("模型未给出可用条目，已改用本地规则解析")
        rule.waitForText("第1版 · 本地规则解析")
        rule.press("去连接模型")
        rule.waitForText("使用中")
        rule.press("使用本地规则")
        rule.waitForText("已切回本地规则")
        rule.press("删除")
        rule.press("确认删除")
        rule.waitForText("还没有连接，新增一套配置即可开始。")

        rule.press("近期调用与异常审计")
        rule.waitForText("今日模型调用 6 / 50 次 · 剩余 44 次")
        listOf("测试连接 · 失败", "读取模型列表 · 失败", "测试连接 · 完成", "读取模型列表 · 完成", "生成条目 · 完成", "生成条目 · 失败")
            .forEach { rule.waitForText(" · $it", substring = true) }
    }
}
