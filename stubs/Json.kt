// Stands in for the app's backend in tests and local runs: JSON, money, time and hashing helpers.
package com.ns.tally.stub

import java.math.BigDecimal
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.OffsetDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/** An error answered as `status` with `{"message": message}`. */
class Fail(val status: Int, override val message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw Fail(status, message)

/** A text answer (CSV) instead of JSON. */
class Csv(val text: String)

val SHANGHAI: ZoneId = ZoneId.of("Asia/Shanghai")
val random = SecureRandom()

/** A short random id such as "t4k2m9x0qa". */
fun newId(prefix: String): String = prefix + (1..10).map { "0123456789abcdefghijklmnopqrstuvwxyz"[random.nextInt(36)] }.joinToString("")

fun now(): String = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString()

fun parseInstant(text: String?): Instant? = text?.trim()?.let {
    runCatching { Instant.parse(it) }.recoverCatching { _ -> OffsetDateTime.parse(it).toInstant() }.getOrNull()
}

fun monthOf(at: Instant): String = YearMonth.from(at.atZone(SHANGHAI)).toString()

fun parseMonth(text: String): String =
    if (Regex("\\d{4}-\\d{2}").matches(text) && runCatching { YearMonth.parse(text) }.isSuccess) text else fail(400, "月份格式无效")

/** A JSON object from pairs; a null value is written as JSON null. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun <V> Map<String, V>.find(key: String?): V? = key?.let { this[it] }

/** The value as text (strings, numbers, booleans); null when absent or JSON null. */
fun JSONObject.text(key: String): String? = if (isNull(key)) null else when (val v = opt(key)) {
    is String -> v
    is Number, is Boolean -> v.toString()
    else -> fail(400, "字段格式无效：$key")
}

/** A reference id: null when absent, null or blank. */
fun JSONObject.ref(key: String): String? = text(key)?.trim()?.takeIf { it.isNotEmpty() }

fun JSONObject.int(key: String): Int? = if (isNull(key)) null else when (val v = opt(key)) {
    is Number -> v.toInt()
    is String -> v.trim().toIntOrNull() ?: fail(400, "字段格式无效：$key")
    else -> fail(400, "字段格式无效：$key")
}

fun JSONObject.bool(key: String): Boolean? = if (isNull(key)) null else when (val v = opt(key)) {
    is Boolean -> v
    "true" -> true
    "false" -> false
    else -> fail(400, "字段格式无效：$key")
}

private val MINOR = Regex("-?\\d{1,18}")

/** Minor units (fen) from their decimal text; null when not an integer. */
fun minorOrNull(text: String?): Long? = text?.trim()?.takeIf { MINOR.matches(it) }?.toLong()

fun yuan(minor: Long): String = BigDecimal.valueOf(minor, 2).toPlainString()

/** A trimmed, non-blank name of at most `max` characters. */
fun requireName(text: String?, max: Int): String {
    val name = text?.trim().orEmpty()
    if (name.isEmpty()) fail(400, "请输入名称")
    if (name.length > max) fail(400, "名称过长")
    return name
}

/** A number's text without trailing zeros, so 2, 2.0 and 2.00 read alike. */
fun numberText(n: Number): String = runCatching { BigDecimal(n.toString()).stripTrailingZeros().toPlainString() }.getOrDefault(n.toString())

/** The string form of a custom field value; "" when unset. */
fun valueText(v: Any?): String = when {
    v == null || v === JSONObject.NULL -> ""
    v is Number -> numberText(v)
    else -> v.toString()
}

fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

/** JSON with object keys sorted at every level, no whitespace and numbers normalized. */
fun canonical(value: Any?): String = StringBuilder().also { writeCanonical(it, value) }.toString()

/** The backup checksum: SHA-256 of the canonical payload, lowercase hex. */
fun payloadSha256(payload: JSONObject): String = sha256Hex(canonical(payload))

private fun writeCanonical(out: StringBuilder, v: Any?) {
    when {
        v == null || v === JSONObject.NULL -> out.append("null")
        v is JSONObject -> {
            out.append('{')
            v.keys().asSequence().toList().sorted().forEachIndexed { i, k ->
                if (i > 0) out.append(',')
                quote(out, k); out.append(':'); writeCanonical(out, v.opt(k))
            }
            out.append('}')
        }
        v is JSONArray -> {
            out.append('[')
            for (i in 0 until v.length()) { if (i > 0) out.append(','); writeCanonical(out, v.opt(i)) }
            out.append(']')
        }
        v is Boolean -> out.append(v)
        v is Number -> out.append(numberText(v))
        else -> quote(out, v.toString())
    }
}

private fun quote(out: StringBuilder, s: String) {
    out.append('"')
    for (c in s) when {
        c == '"' -> out.append("\\\"")
        c == '\\' -> out.append("\\\\")
        c < ' ' -> out.append("\\u%04x".format(c.code))
        else -> out.append(c)
    }
    out.append('"')
}
