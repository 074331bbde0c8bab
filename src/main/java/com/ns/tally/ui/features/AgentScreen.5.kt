package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.domain.Money
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.json.JSONObject

private fun agentCardDate(date: MutableState<String>): String = date.value

private fun agentCardSetDate(date: MutableState<String>, s: String) { date.value = s }

// The typed date is read as local time at UTC+8 and stored as an ISO instant.
private fun agentCardOnDateChanged(
    date: MutableState<String>,
    p: MutableState<JSONObject>,
    dirty: MutableState<Boolean>,
    it: String,
) {
    agentCardSetDate(date, it)
    // A date that fails to parse clears occurredAt and marks the time unconfirmed, while the raw
    // text stays in the date field.
    val iso = runCatching {
        LocalDateTime.parse(it).atOffset(ZoneOffset.ofHours(8)).toInstant().toString()
    }.getOrNull()
    agentCardEdit(p, dirty, "occurredAt", iso ?: "")
    agentCardEdit(p, dirty, "timeConfirmed", iso != null)
}

private fun agentCardSetField(
    fields: JSONObject,
    id: String,
    p: MutableState<JSONObject>,
    dirty: MutableState<Boolean>,
    v: Any?,
) {
    // Edits a copy, so the old fields object is left unchanged.
    agentCardEdit(p, dirty, "fields", JSONObject(fields.toString()).put(id, v))
}

private fun agentCardOnConfirm(
    p: MutableState<JSONObject>,
    amount: MutableState<String>,
    date: MutableState<String>,
    revise: (JSONObject) -> Unit,
    error: MutableState<String>,
) {
    try {
        // If the amount or date fails to parse, revise is skipped and only the error is shown. A
        // blank amount is sent as an empty string.
        val edited = JSONObject(p.value.toString())
            .put("amount", if (amount.value.isBlank()) "" else Money.parse(amount.value).toString())
            .put("occurredAt", LocalDateTime.parse(agentCardDate(date)).atOffset(ZoneOffset.ofHours(8)).toInstant().toString())
        revise(edited)
    } catch (_: Exception) {
        error.value = "请检查金额和时间格式"
    }
}
