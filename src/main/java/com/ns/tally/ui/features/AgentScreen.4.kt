package com.ns.tally.ui.features

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ns.tally.data.repo.objects
import com.ns.tally.domain.AgentDraftState
import com.ns.tally.domain.Money
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.str

import java.time.Instant
import java.time.ZoneOffset

import org.json.JSONObject

/** Body of the agent card: status, the editable draft fields and the confirm actions. */
@Composable
private fun ColumnScope.agentCardContent(
    status: String?, d: JSONObject, issues: Map<String, String>,
    editable: Boolean, data: JSONObject?, revise: (JSONObject) -> Unit,
    p: MutableState<JSONObject>, dirty: MutableState<Boolean>,
    amount: MutableState<String>, basic: JSONObject, error: MutableState<String>,
    cancel: () -> Unit, busy: Boolean, confirm: () -> Unit
) {
    Text(
        when (status) {
            "CANCELLED" -> "已取消"
            "EXPIRED" -> "已过期"
            "CONFIRMED" -> "已入账"
            else -> "待确认 · 尚未入账"
        },
        style = MaterialTheme.typography.titleMedium
    )
    Text("第${d.optInt("version")}版 · ${if (str(d, "parser") == "model") "模型建议" else "本地规则解析"}")
    if (status == "CONFIRMED") {
        val tx = d.getJSONObject("transaction")
        Text("¥${Money.format(str(tx, "amount"))}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall)
        Text(str(tx, "memo"))
        Text("流水编号：${str(tx, "id")}")
        Text("已保存，可继续核对下一条。", style = MaterialTheme.typography.bodySmall)
        // A confirmed draft shows a read-only summary of the saved transaction and none of the
        // edit fields.
        return
    }
    if (status in listOf("CANCELLED", "EXPIRED")) {
        Text("${str(p.value, "memo")} · 未入账")
        // Cancelled and expired drafts show only the memo.
        return
    }
    if (issues.isNotEmpty()) Text("还有 ${issues.size} 项待核对或补充", color = MaterialTheme.colorScheme.error)
    Choice("收支类型", str(p.value, "kind"), listOf("EXPENSE" to "支出", "INCOME" to "收入", "TRANSFER" to "转账"),
        { agentCardEdit(p, dirty, "kind", it); agentCardEdit(p, dirty, "categoryId", "") }, editable, issues["kind"])
    Input("金额（元）", amount.value, { amount.value = it; dirty.value = true }, enabled = editable, error = issues["amount"])
    Choice(if (str(p.value, "kind") == "TRANSFER") "转出账户" else "支付账户", str(p.value, "accountId"),
        data?.optJSONArray("accounts")?.objects()?.filter { it.optBoolean("enabled", true) }
            ?.map { str(it, "id") to str(it, "name") } ?: emptyList(),
        { agentCardEdit(p, dirty, "accountId", it) }, editable, issues["accountId"])
    if (str(p.value, "kind") == "TRANSFER") Choice("转入账户", str(p.value, "toAccountId"),
        data?.optJSONArray("accounts")?.objects()?.filter { it.optBoolean("enabled", true) }
            ?.map { str(it, "id") to str(it, "name") } ?: emptyList(),
        { agentCardEdit(p, dirty, "toAccountId", it) }, editable, issues["toAccountId"])
    // Occurrence time shown as Beijing local time, trimmed to minutes.
    val date = remember { mutableStateOf(try {
        // This value is remembered once and does not follow later changes to occurredAt. For
        // example, 01:30Z shows as 09:30, and take(16) keeps the text up to the minutes. If
        // parsing fails, the field starts empty.
        Instant.parse(str(p.value, "occurredAt")).atOffset(ZoneOffset.ofHours(8)).toLocalDateTime().toString().take(16)
    } catch (e: Exception) { "" }) }
    Input("具体时间（北京时间 YYYY-MM-DDTHH:mm）", date.value, {
        agentCardDateChanged(this@agentCardContent, date, p, dirty, it)
    }, enabled = editable, error = issues["occurredAt"])
    Row(verticalAlignment = Alignment.Top) {
        Checkbox(p.value.optBoolean("timeConfirmed"), { agentCardEdit(p, dirty, "timeConfirmed", it) }, enabled = editable)
        Text("采用上述时间")
    }
    if (str(p.value, "kind") != "TRANSFER") Column(if (issues["categoryId"] != null) Modifier.border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp)).padding(12.dp) else Modifier) {
        CategoryPicker(basic, str(p.value, "kind", "EXPENSE"), str(p.value, "categoryId"), { agentCardEdit(p, dirty, "categoryId", it) }, editable)
        issues["categoryId"]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    Input("备注", str(p.value, "memo"), { agentCardEdit(p, dirty, "memo", it) }, enabled = editable)
    data?.optJSONObject("fields")?.optJSONArray("fields")?.objects()?.filter {
        // A field is shown when the JSON text of its kinds array contains the current kind string.
        // A field with no kinds array is never shown.
        it.optBoolean("enabled", true) && (it.optJSONArray("kinds")?.toString()?.contains(str(p.value, "kind")) == true) }?.forEach { field ->
        val id = str(field, "id"); val fields = p.value.optJSONObject("fields") ?: JSONObject()
        if (str(field, "type") == "select") Choice(str(field, "label") + if (field.optBoolean("required")) " *" else "", str(fields, id),
            field.optJSONArray("options")?.objects()?.filter { it.optBoolean("enabled") }?.map { str(it, "id") to str(it, "label") } ?: emptyList(),
            { agentCardField(fields, id, p, dirty, it) }, editable, issues["fields.$id"])
        else if (str(field, "type") == "boolean") Choice(str(field, "label") + if (field.optBoolean("required")) " *" else "", fields.opt(id)?.toString() ?: "", listOf("" to "未填写", "true" to "是", "false" to "否"), {
            // Picking "未填写" removes the key instead of storing an empty value. The removal works
            // on a copy, so the current fields object is left unchanged.
            if (it.isEmpty()) agentCardEdit(p, dirty, "fields", JSONObject(fields.toString()).apply { remove(id) }) else agentCardField(fields, id, p, dirty, it == "true") }, editable, issues["fields.$id"])
        else Input(str(field, "label") + if (field.optBoolean("required")) " *" else "", str(fields, id), { agentCardField(fields, id, p, dirty, it) }, enabled = editable, error = issues["fields.$id"])
    }
    d.optJSONArray("missing")?.let { a -> for (i in 0 until a.length()) { val text=a.getString(i); Text(text, color=MaterialTheme.colorScheme.error)
    } }
    d.optJSONArray("warnings")?.let { a -> for (i in 0 until a.length()) { val text=a.getString(i); Text(text, style=MaterialTheme.typography.bodySmall)
    } }
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    // Edits stay local until they are saved here. Confirm stays disabled while dirty is set.
    if (dirty.value && editable) OutlinedButton({ agentCardRevise(revise, p, amount, date, error) }) { Text("判断已更新 · 保存修改") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(cancel, enabled = editable) { Text("取消预览") }
        // Confirm needs no pending request and no unsaved edits. An UNKNOWN status skips both the
        // issue check and AgentDraftState.canConfirm and turns the button into a retry of the
        // earlier confirm.
        Button(confirm, enabled = !busy && !dirty.value && (issues.isEmpty() || status == "UNKNOWN") && (AgentDraftState.canConfirm(status!!, d.optJSONArray("missing")?.length() ?: 0) || status == "UNKNOWN")) { Text(if (status == "UNKNOWN") "重试原确认" else "确认并入账") }
    }
    if (dirty.value) Text("请更新预览后，再核对新版本并确认。")
}
