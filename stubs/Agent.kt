// Stands in for the app's backend in tests and local runs: the assistant's draft entries (rules parser, revise, confirm, cancel).
package com.ns.tally.stub

import java.math.BigDecimal
import java.time.Instant
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

private const val STALE = "条目已更新，请刷新后核对新版本"
private const val DRAFT_EXPIRED = "条目已过期，请重新生成"
private const val FALLBACK = "模型服务不可用，已改用本地规则解析"
private const val NO_ENTRIES = "模型未给出可用条目，已改用本地规则解析"
private val OPEN = setOf("READY", "NEEDS_INPUT")
private val PROPOSAL_KEYS = listOf(
    "kind", "amount", "accountId", "toAccountId", "categoryId", "occurredAt", "timeConfirmed", "memo", "schemaVersion", "fields", "projectId", "merchantId", "memberId",
)
private val SEPARATORS = Regex("[，,；;。\\r\\n]")
private val AMOUNT = Regex("[¥￥](\\d+(?:\\.\\d{1,2})?)|(\\d+(?:\\.\\d{1,2})?)\\s*(元|块|¥)?")
private const val FILLER = "(?:一共|花了|用了|共|花|\\s|\\p{P})+"
private val MEMO_EDGES = Regex("^$FILLER|$FILLER$")
private val INCOME_WORDS = listOf("工资", "收入", "收到", "奖金", "报销", "退款")

/** One entry proposed by the assistant, confirmed into a transaction only on the user's word. */
class Draft(val id: String, val bookId: String, var proposal: JSONObject, val warnings: List<String>, val parser: String = "rules") {
    var version = 1
    var status = "NEEDS_INPUT"
    var contentHash = ""
    var missing = listOf<String>()
    var fieldErrors = JSONObject()
    var transaction: JSONObject? = null
    val expiresAt: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS).plus(30, ChronoUnit.MINUTES)
    /** Earlier versions: {version, proposal, contentHash}. */
    val revisions = mutableListOf<JSONObject>()
}

/** The assistant's requests that change something count toward the per-minute limit. */
internal fun StubData.agentRoutes(r: Req): Any? {
    if (r.method != "GET" && r.segs.getOrNull(2) == "agent") agent(r.userId).admit()
    return when {
        r.at("POST", "books", "{b}", "agent", "batches") -> batch(book(r), r)
        r.at("GET", "books", "{b}", "agent", "drafts") -> JSONArray(book(r).drafts.values.reversed().map { it.dto() })
        r.at("GET", "books", "{b}", "agent", "drafts", "{id}") -> book(r).draft(r["id"]).dto()
        r.at("PATCH", "books", "{b}", "agent", "drafts", "{id}") -> System.nanoTime().let { started ->
            book(r).revise(r["id"], r.body).also {
                agent(r.userId).audit("revise", false, r.body.optJSONObject("patch")?.toString()?.length ?: 0, "SUCCEEDED", since(started))
            }
        }
        r.at("POST", "books", "{b}", "agent", "drafts", "{id}", "confirm") -> book(r).confirm(r["id"], r.body)
        r.at("POST", "books", "{b}", "agent", "drafts", "{id}", "cancel") -> book(r).cancel(r["id"], r.body)
        else -> null
    }
}

private fun Draft.expire() {
    if (status in OPEN && Instant.now().isAfter(expiresAt)) status = "EXPIRED"
}

private fun Draft.dto(): JSONObject {
    expire()
    return jsonOf(
        "id" to id, "bookId" to bookId, "version" to version, "status" to status, "contentHash" to contentHash,
        "expiresAt" to expiresAt.toString(), "proposal" to JSONObject(proposal.toString()), "missing" to JSONArray(missing),
        "fieldErrors" to JSONObject(fieldErrors.toString()), "warnings" to JSONArray(warnings), "parser" to parser, "transaction" to transaction,
    )
}

private fun Book.draft(id: String): Draft = (drafts[id] ?: fail(404, "条目不存在")).also { it.expire() }

/**
 * With local rules, one draft per segment of the text. With a connection chosen, the text goes to the model
 * outside the lock and its entries become drafts; when the call fails or gives none, the rules answer with a warning.
 * A repeated requestId answers the first result.
 */
private fun StubData.batch(b: Book, r: Req): Any {
    val requestId = r.body.ref("requestId")
    requestId?.let { b.batches[it] }?.let { return JSONObject(it.toString()) }
    val text = r.body.text("text").orEmpty()
    if (text.isBlank()) fail(400, "请描述这次收支")
    if (text.length > 500) fail(400, "描述过长")
    val agent = agent(r.userId)
    val started = System.nanoTime()
    fun answer(drafts: List<Draft>, warning: String?): JSONObject {
        drafts.forEach { b.drafts[it.id] = it }
        val out = jsonOf("id" to newId("ab"), "drafts" to JSONArray(drafts.map { it.dto() }), "warnings" to JSONArray(listOfNotNull(warning)))
        requestId?.let { b.batches[it] = out }
        return out
    }
    fun rules() = text.split(SEPARATORS).filter { it.isNotBlank() }.mapIndexed { i, segment -> b.parse(segment.trim(), i + 1) }
    val c = agent.connections.find(agent.activeId)
        ?: return answer(rules(), null).also { agent.audit("generate", false, text.length, "SUCCEEDED", since(started)) }
    agent.useModelCall()
    val entry = agent.audit("generate", true, text.length, "PENDING")
    val request = c.prompt(b.instructions(), text, 1024)
    return Outward({ c.send(request) }) { reply ->
        val drafts = reply.text?.let { runCatching { b.fromModel(c.output(it)) }.getOrNull() }.orEmpty()
        entry.finish(reply.failure.ifEmpty { if (drafts.isEmpty()) "NO_ENTRIES" else "" }, reply.ms)
        if (drafts.isNotEmpty()) answer(drafts, null) else answer(rules(), if (reply.failure.isEmpty()) NO_ENTRIES else FALLBACK)
    }
}

/** What the model is asked for: the entries as JSON in the proposal's shape, with this book's names to choose from. */
private fun Book.instructions(): String {
    val accountNames = accounts.values.filter { it.enabled }.joinToString("、") { it.name }
    val categoryNames = rows.getValue("categories").values.filter { it.enabled }.joinToString("、") { "${it.name}（${it.kind}）" }
    return "把用户描述的收支拆成记账条目，只回答 JSON：" +
        """{"entries":[{"kind":"EXPENSE、INCOME 或 TRANSFER","amount":"金额（元）","account":"支付账户","toAccount":"转入账户（仅转账）",""" +
        """"category":"分类","occurredAt":"ISO-8601 时间","memo":"备注"}]}。""" +
        "看不出的项留空字符串。账户：$accountNames。分类：$categoryNames。现在是 ${now()}。"
}

/** Drafts from the model's JSON entries; accounts and categories are matched by name as the rules parser does. */
private fun Book.fromModel(output: String): List<Draft> =
    JSONObject(output.substring(output.indexOf('{'), output.lastIndexOf('}') + 1)).getJSONArray("entries").objects().map { e ->
        val kind = e.optString("kind").trim().uppercase()
        val amount = minorText(e.optString("amount").trim())
        val proposal = proposal(
            kind, amount, accountIn(e.optString("account")), accountIn(e.optString("toAccount")), categoryIn(e.optString("category"), kind),
            (parseInstant(e.optString("occurredAt")) ?: Instant.now()).truncatedTo(ChronoUnit.MINUTES), e.optString("memo").trim(),
        )
        Draft(newId("ad"), id, proposal, emptyList(), "model").also { check(it) }
    }

/** A yuan amount as minor units in text; "" when it is no number or has more than two decimals. */
private fun minorText(yuan: String): String = runCatching { BigDecimal(yuan).movePointRight(2).longValueExact().toString() }.getOrDefault("")

/** The enabled account whose name the text holds, the longest if several; "" for none. */
private fun Book.accountIn(text: String): String =
    accounts.values.filter { it.enabled && it.name in text }.maxByOrNull { it.name.length }?.id.orEmpty()

/** The same for an enabled category of the kind. */
private fun Book.categoryIn(text: String, kind: String): String =
    rows.getValue("categories").values.filter { it.enabled && it.kind == kind && it.name in text }.maxByOrNull { it.name.length }?.id.orEmpty()

/** A proposal with the given values; the time is proposed, not confirmed, and no custom field, project, merchant or member is set. */
private fun Book.proposal(kind: String, amount: String, account: String, toAccount: String, category: String, occurredAt: Instant, memo: String) = jsonOf(
    "kind" to kind, "amount" to amount, "accountId" to account, "toAccountId" to toAccount, "categoryId" to category,
    "occurredAt" to occurredAt.toString(), "timeConfirmed" to false, "memo" to memo, "schemaVersion" to schemas.lastKey(),
    "fields" to JSONObject(), "projectId" to "", "merchantId" to "", "memberId" to "",
)

/** The rules parser: amount, memo, kind, account, category and day of one segment. */
private fun Book.parse(segment: String, n: Int): Draft {
    val match = AMOUNT.findAll(segment).lastOrNull()
    val amount = match?.let { m -> minorText(m.groupValues[1].ifEmpty { m.groupValues[2] }) }.orEmpty()
    val memo = (if (match == null) segment else segment.removeRange(match.range)).replace(MEMO_EDGES, "")
    val kind = if (INCOME_WORDS.any { it in segment }) "INCOME" else "EXPENSE"
    val days = when { "前天" in segment -> 2L; "昨天" in segment -> 1L; else -> 0L }
    val occurredAt = Instant.now().truncatedTo(ChronoUnit.MINUTES).minus(days, ChronoUnit.DAYS)
    val proposal = proposal(kind, amount, accountIn(segment), "", categoryIn(segment, kind), occurredAt, memo)
    return Draft(newId("ad"), id, proposal, if (match == null) listOf("第${n}段未识别到金额") else emptyList()).also { check(it) }
}

/** Recomputes missing, fieldErrors, status and contentHash for the draft's current version. */
private fun Book.check(d: Draft) {
    val p = d.proposal
    val missing = mutableListOf<String>()
    val errors = JSONObject()
    val kind = p.optString("kind")
    if ((minorOrNull(p.optString("amount")) ?: 0L) <= 0L) missing += "金额"
    if (kind !in setOf("EXPENSE", "INCOME", "TRANSFER")) missing += "收支类型"
    fun account(key: String, label: String, other: String?) {
        val ref = p.optString(key)
        if (accounts[ref]?.takeIf { it.enabled && it.id != other } != null) return
        missing += label
        if (ref.isNotEmpty()) errors.put(key, if (ref == other) "转入账户须与支付账户不同" else "账户不存在或已停用")
    }
    account("accountId", "支付账户", null)
    if (kind == "TRANSFER") account("toAccountId", "转入账户", p.optString("accountId")) else {
        val ref = p.optString("categoryId")
        if (rows.getValue("categories")[ref]?.takeIf { it.enabled && it.kind == kind } == null) {
            missing += "用途分类"
            if (ref.isNotEmpty()) errors.put("categoryId", "分类不存在或与收支类型不符")
        }
    }
    if (parseInstant(p.optString("occurredAt")) == null || !p.optBoolean("timeConfirmed")) missing += "具体时间"
    d.missing = missing
    d.fieldErrors = errors
    d.status = if (missing.isEmpty()) "READY" else "NEEDS_INPUT"
    d.contentHash = payloadSha256(jsonOf("version" to d.version, "proposal" to p))
}

/** A new version of an open draft with the patch's proposal keys; the previous one is kept in revisions. */
private fun Book.revise(id: String, body: JSONObject): JSONObject {
    val d = draft(id)
    if (body.int("baseVersion") != d.version) fail(409, STALE)
    if (d.status == "EXPIRED") fail(409, DRAFT_EXPIRED)
    if (d.status !in OPEN) fail(409, "条目已确认或已取消")
    val patch = body.optJSONObject("patch") ?: JSONObject()
    val next = JSONObject(d.proposal.toString())
    PROPOSAL_KEYS.filter { patch.has(it) }.forEach { key ->
        next.put(key, when (key) {
            "timeConfirmed" -> patch.bool(key) ?: false
            "schemaVersion" -> patch.int(key) ?: schemas.lastKey()
            "fields" -> when (val v = patch.opt(key)) {
                is JSONObject -> JSONObject(v.toString())
                JSONObject.NULL -> JSONObject()
                else -> fail(400, "自定义字段格式无效")
            }
            else -> patch.text(key)?.trim().orEmpty()
        })
    }
    d.revisions += jsonOf("version" to d.version, "proposal" to d.proposal, "contentHash" to d.contentHash)
    d.proposal = next
    d.version++
    check(d)
    return d.dto()
}

/** Records the draft as a transaction; the same confirm again answers the confirmed draft. */
private fun Book.confirm(id: String, body: JSONObject): JSONObject {
    val d = draft(id)
    if (body.text("confirmation") != "CONFIRM_ENTRY") fail(400, "请确认入账")
    if (body.int("baseVersion") != d.version || body.text("contentHash") != d.contentHash) fail(409, STALE)
    when (d.status) {
        "CONFIRMED" -> return d.dto()
        "CANCELLED" -> fail(409, "条目已取消")
        "EXPIRED" -> fail(409, DRAFT_EXPIRED)
        "NEEDS_INPUT" -> fail(400, "还有信息待补充，不能入账")
    }
    val tx = build(newId("t"), ++seq, now(), 1, JSONObject(d.proposal.toString()), null)
    commit(null, tx)
    d.status = "CONFIRMED"
    d.transaction = txDto(tx)
    return d.dto()
}

private fun Book.cancel(id: String, body: JSONObject): JSONObject {
    val d = draft(id)
    if (body.int("baseVersion") != d.version) fail(409, STALE)
    when (d.status) {
        "CONFIRMED" -> fail(409, "条目已入账，不能取消")
        "EXPIRED" -> fail(409, DRAFT_EXPIRED)
        "CANCELLED" -> {}
        else -> d.status = "CANCELLED"
    }
    return d.dto()
}
