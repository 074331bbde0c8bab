// Stands in for the app's backend in tests and local runs: the assistant's model connections, their test calls, quota and audit.
package com.ns.tally.stub

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

const val MODEL_CALLS_PER_DAY = 50
const val REQUESTS_PER_MINUTE = 20
private val PROTOCOLS = setOf("openai-chat", "openai-responses", "anthropic", "gemini")
private val PRIVATE_HOST = Regex("localhost|127(\\.\\d+){3}|10(\\.\\d+){3}|192\\.168(\\.\\d+){2}|172\\.(1[6-9]|2\\d|3[01])(\\.\\d+){2}|\\[::1]")
private const val NO_CONNECTION = "连接不存在"

/** One user's assistant settings; a selected connection means model mode. */
class AgentUser(val userId: String) {
    val connections = LinkedHashMap<String, Connection>()
    var activeId: String? = null
    /** Audit entries as answered, newest first: what was called and how it ended, never the input or the key. */
    val audit = ArrayList<JSONObject>()
    /** Model calls and refusals of `day` (Beijing date). */
    var day: LocalDate = LocalDate.now(SHANGHAI)
    var used = 0
    val denials = LinkedHashMap<String, Int>()
    /** When (System.nanoTime) the assistant's requests of the last minute came in. */
    val recent = ArrayDeque<Long>()
    val mode get() = if (activeId == null) "rules" else "model"
}

/** A model service the user set up; apiKey is kept but never answered. */
class Connection(
    val id: String, val name: String, val protocol: String, val baseUrl: String, val model: String, val timeoutSeconds: Int,
    val jsonMode: Boolean, val allowPrivateNetwork: Boolean, val tokenParameter: String?, val apiKey: String?, val version: Int,
)

/** A call to a model service: StubServer.handle runs `call` outside data.lock, then `done` under it, which answers. */
class Outward(private val call: () -> Reply, private val done: (Reply) -> Any) {
    fun run(lock: Any): Any {
        val reply = call()
        return synchronized(lock) { done(reply) }
    }
}

/** What a model service answered: its response text, or the failure code ("" on success) and message; ms is the time taken. */
class Reply(val text: String?, val failure: String, val message: String, val ms: Long)

fun StubData.agent(userId: String): AgentUser = agents.getOrPut(userId) { AgentUser(userId) }

internal fun StubData.modelRoutes(r: Req): Any? {
    if (r.segs.firstOrNull() != "agent") return null
    val a = agent(r.userId)
    return when {
        r.at("GET", "agent", "connections") -> a.settings()
        r.at("POST", "agent", "connections") -> a.save(null, r.body)
        r.at("PUT", "agent", "connections", "{id}") || r.at("PATCH", "agent", "connections", "{id}") -> a.save(a.connection(r["id"]), r.body)
        r.at("DELETE", "agent", "connections", "{id}") -> a.connection(r["id"]).let { c ->
            a.connections.remove(c.id)
            if (a.activeId == c.id) a.activeId = null
            jsonOf("id" to c.id, "deleted" to true)
        }
        r.at("PUT", "agent", "model-selection") -> {
            when (r.body.text("mode")) {
                "rules" -> a.activeId = null
                "model" -> a.activeId = a.connections.find(r.body.ref("connectionId"))?.id ?: fail(404, NO_CONNECTION)
                else -> fail(400, "模式无效")
            }
            a.settings()
        }
        r.at("GET", "agent", "capabilities") -> a.connections.find(a.activeId).let { c ->
            jsonOf(
                "ownerUserId" to a.userId, "mode" to a.mode, "modelConfigured" to (c != null), "connectionName" to c?.name, "model" to c?.model,
                "protocol" to c?.protocol, "confirmationRequired" to true, "pendingStorage" to "server", "expiresMinutes" to 30,
            )
        }
        r.at("GET", "agent", "protection") -> a.protection()
        r.at("POST", "agent", "connections", "{id}", "test") -> a.outward(a.connection(r["id"]), models = false)
        r.at("POST", "agent", "connections", "{id}", "models") -> a.outward(a.connection(r["id"]), models = true)
        else -> null
    }
}

private fun AgentUser.connection(id: String): Connection = connections[id] ?: fail(404, NO_CONNECTION)

private fun AgentUser.settings(): JSONObject = jsonOf(
    "ownerUserId" to userId, "mode" to mode, "activeConnectionId" to activeId, "environmentDefault" to false,
    "masterKeyReady" to true, "connections" to JSONArray(connections.values.map { it.dto() }),
)

/** baseUrl without a known endpoint suffix. */
private fun Connection.base(): String = baseUrl.trim().replace(Regex("/(chat/completions|responses|messages|models/[^/]+:generateContent)$"), "")

private fun Connection.endpoint(): String = base() + when (protocol) {
    "openai-chat" -> "/chat/completions"
    "openai-responses" -> "/responses"
    "anthropic" -> "/messages"
    else -> "/models/" + URLEncoder.encode(model.removePrefix("models/"), "UTF-8").replace("+", "%20") + ":generateContent"
}

private fun Connection.dto(): JSONObject = jsonOf(
    "id" to id, "name" to name, "protocol" to protocol, "baseUrl" to baseUrl, "model" to model, "timeoutSeconds" to timeoutSeconds,
    "jsonMode" to jsonMode, "allowPrivateNetwork" to allowPrivateNetwork, "tokenParameter" to tokenParameter,
    "hasApiKey" to (apiKey != null), "version" to version, "endpoint" to endpoint(),
)

/** Creates (old = null) or updates a connection; an update takes the stored values for the fields the body leaves out. */
private fun AgentUser.save(old: Connection?, body: JSONObject): JSONObject {
    if (old != null) body.int("version")?.let { if (it != old.version) fail(409, "连接已在其他设备修改，请刷新后重试") }
    val b = if (old == null) body else old.dto().also { merged -> body.keys().forEach { merged.put(it, body.opt(it)) } }
    val name = b.text("name")?.trim().orEmpty()
    if (name.isEmpty() || name.length > 80) fail(400, "请填写连接名称（最多80字）")
    val model = b.text("model")?.trim().orEmpty()
    if (model.isEmpty() || model.length > 200) fail(400, "请填写模型 ID")
    val protocol = (b.opt("protocol") as? String)?.takeIf { it in PROTOCOLS } ?: fail(400, "接口协议无效")
    val baseUrl = b.text("baseUrl")?.trim().orEmpty()
    val uri = runCatching { URI(baseUrl) }.getOrNull()
    val scheme = uri?.scheme?.lowercase()
    val host = uri?.host?.lowercase()
    if (scheme !in setOf("http", "https") || host.isNullOrEmpty()) fail(400, "接口地址无效")
    val private = PRIVATE_HOST.matches(host)
    if (scheme == "http" && !private) fail(400, "公网地址须使用 HTTPS")
    val allowPrivate = b.bool("allowPrivateNetwork") ?: false
    if (private && !allowPrivate) fail(400, "访问本地或私有网络须先允许")
    val timeout = b.opt("timeoutSeconds")?.toString()?.trim()?.toIntOrNull()?.takeIf { it in 5..120 } ?: fail(400, "请求超时应为5到120秒")
    val key = b.ref("apiKey")
    val clear = b.bool("clearApiKey") ?: false
    if (key != null && clear) fail(400, "不能同时清除和填写密钥")
    if (old?.apiKey != null && key == null && !clear && (old.baseUrl != baseUrl || old.protocol != protocol)) {
        fail(400, "变更地址或协议须重新填写 API Key，或明确清除旧密钥")
    }
    val c = Connection(
        old?.id ?: newId("mc"), name, protocol, baseUrl, model, timeout, b.bool("jsonMode") ?: false, allowPrivate,
        b.ref("tokenParameter"), key ?: old?.apiKey.takeIf { !clear }, (old?.version ?: 0) + 1,
    )
    connections[c.id] = c
    return c.dto()
}

/** Starts a new count when the Beijing date has changed. */
private fun AgentUser.roll() {
    val today = LocalDate.now(SHANGHAI)
    if (today != day) { day = today; used = 0; denials.clear() }
}

/** Counts one of the assistant's requests, or refuses it past the per-minute limit. */
fun AgentUser.admit() {
    roll()
    val now = System.nanoTime()
    while (recent.isNotEmpty() && now - recent.first() >= 60_000_000_000L) recent.removeFirst()
    if (recent.size >= REQUESTS_PER_MINUTE) denials.merge("RATE_LIMIT", 1, Int::plus).also { fail(429, "请求过于频繁，请一分钟后再试") }
    recent.addLast(now)
}

/** Counts one model call, or refuses it when the day's quota is used up. */
fun AgentUser.useModelCall() {
    roll()
    if (used >= MODEL_CALLS_PER_DAY) denials.merge("QUOTA", 1, Int::plus).also { fail(429, "今日模型调用额度已用完") }
    used++
}

fun AgentUser.audit(action: String, externalModel: Boolean, inputLength: Int, outcome: String, durationMs: Long = 0): JSONObject = jsonOf(
    "id" to newId("au"), "action" to action, "outcome" to outcome, "externalModel" to externalModel, "inputLength" to inputLength,
    "failureCode" to "", "createdAt" to now(), "durationMs" to durationMs.toString(),
).also {
    audit.add(0, it)
    if (audit.size > 100) audit.removeAt(audit.lastIndex)
}

/** Ends a PENDING audit entry with how the call went. */
fun JSONObject.finish(failure: String, ms: Long): JSONObject =
    put("outcome", if (failure.isEmpty()) "SUCCEEDED" else "FAILED").put("failureCode", failure).put("durationMs", ms.toString())

/** Milliseconds since a System.nanoTime. */
fun since(started: Long): Long = (System.nanoTime() - started) / 1_000_000

private fun AgentUser.protection(): JSONObject {
    roll()
    return jsonOf(
        "ownerUserId" to userId, "requestsPerMinute" to REQUESTS_PER_MINUTE, "modelCallsPerDay" to MODEL_CALLS_PER_DAY, "modelCallsUsed" to used,
        "modelCallsRemaining" to MODEL_CALLS_PER_DAY - used, "resetsAt" to day.plusDays(1).atStartOfDay(SHANGHAI).toInstant().toString(),
        "audit" to JSONArray(audit.map { JSONObject(it.toString()) }),
        "denials" to JSONArray(denials.map { (code, count) -> jsonOf("code" to code, "count" to count) }),
    )
}

/** A request of the connection's protocol: the user's text after the instructions, if any; JSON asked for where jsonMode allows. */
fun Connection.prompt(instructions: String?, text: String, maxTokens: Int): JSONObject {
    val json = jsonMode && instructions != null
    val user = jsonOf("role" to "user", "content" to text)
    val messages = JSONArray().put(user)
    return when (protocol) {
        "openai-chat" -> {
            val system = instructions?.let { jsonOf("role" to "system", "content" to it) }
            jsonOf("model" to model, "messages" to JSONArray(listOfNotNull(system, user)), (tokenParameter ?: "max_tokens") to maxTokens).apply {
                if (json) put("response_format", jsonOf("type" to "json_object"))
            }
        }
        "openai-responses" -> jsonOf("model" to model, "input" to text).apply {
            instructions?.let { put("instructions", it) }
            if (json) put("text", jsonOf("format" to jsonOf("type" to "json_object")))
        }
        "anthropic" -> jsonOf("model" to model, "max_tokens" to maxTokens, "messages" to messages).apply { instructions?.let { put("system", it) } }
        else -> jsonOf("contents" to JSONArray().put(jsonOf("role" to "user", "parts" to JSONArray().put(jsonOf("text" to text))))).apply {
            instructions?.let { put("systemInstruction", jsonOf("parts" to JSONArray().put(jsonOf("text" to it)))) }
            if (json) put("generationConfig", jsonOf("responseMimeType" to "application/json"))
        }
    }
}

/** The model's text in a response of the connection's protocol. */
fun Connection.output(response: String): String {
    val o = JSONObject(response)
    fun texts(parts: JSONArray?) = parts?.objects().orEmpty().joinToString("") { it.optString("text") }
    return when (protocol) {
        "openai-chat" -> o.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        "openai-responses" -> o.getJSONArray("output").objects().joinToString("") { texts(it.optJSONArray("content")) }
        "anthropic" -> texts(o.getJSONArray("content"))
        else -> texts(o.getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts"))
    }
}

/** Counts and audits a test (a one-token request) or models (GET base/models) call, to be made outside the lock. */
private fun AgentUser.outward(c: Connection, models: Boolean): Outward {
    admit()
    useModelCall()
    val entry = audit(if (models) "models" else "test", true, 0, "PENDING")
    val request = if (models) null else c.prompt(null, "ping", 1)
    return Outward({ c.send(request) }) { reply ->
        entry.finish(reply.failure, reply.ms)
        if (!models) jsonOf("ok" to reply.failure.isEmpty(), "latencyMs" to reply.ms, "message" to reply.message.ifEmpty { "连接正常" })
        else {
            val names = runCatching {
                val o = JSONObject(reply.text.orEmpty())
                o.optJSONArray("data")?.objects()?.map { it.optString("id") } ?: o.optJSONArray("models")?.objects()?.map { it.optString("name") }.orEmpty()
            }.getOrDefault(emptyList()).filter { it.isNotEmpty() }
            jsonOf("supported" to true, "models" to JSONArray(names), "message" to reply.message.ifEmpty { "已读取 ${names.size} 个模型" })
        }
    }
}

/** POSTs `body` to the connection's endpoint, or GETs its model list when null, within its timeout. */
fun Connection.send(body: JSONObject?): Reply {
    val started = System.nanoTime()
    val headers = when (protocol) {
        "anthropic" -> mapOf("x-api-key" to apiKey, "anthropic-version" to "2023-06-01")
        "gemini" -> mapOf("x-goog-api-key" to apiKey)
        else -> mapOf("Authorization" to apiKey?.let { "Bearer $it" })
    }
    return try {
        val con = URI(if (body == null) base() + "/models" else endpoint()).toURL().openConnection() as HttpURLConnection
        con.connectTimeout = timeoutSeconds * 1000
        con.readTimeout = timeoutSeconds * 1000
        headers.forEach { (name, value) -> value?.let { con.setRequestProperty(name, it) } }
        if (body != null) {
            con.requestMethod = "POST"
            con.doOutput = true
            con.setRequestProperty("Content-Type", "application/json")
            con.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
        }
        val code = con.responseCode
        if (code !in 200..299) return Reply(null, "HTTP_$code", "连接失败：HTTP $code", since(started)).also { con.disconnect() }
        Reply(con.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }, "", "", since(started))
    } catch (e: Exception) {
        Reply(null, "NETWORK", "连接失败：" + e.javaClass.simpleName + (e.message?.let { ": $it" } ?: ""), since(started))
    }
}
