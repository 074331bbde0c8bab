package com.ns.tally.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Amount
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.NsExpense
import com.ns.tally.ui.theme.NsMuted
import org.json.JSONObject
import java.math.BigInteger

// Transaction detail screen: the entry's summary lines, its custom field values,
// the edit and refund buttons, and the delete confirmation flow.
@Composable
private fun TransactionDetail(
    entry: JSONObject,
    s: NsState,
    vm: NsViewModel,
    operation: String,
    draftId: String,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onRefund: () -> Unit,
) {
    val kind = kindLabels[str(entry, "kind")] ?: ""
    // Empty when data isn't loaded or no account id matches.
    val accountName = s.data.json?.getJSONArray("accounts")?.objects()
        ?.firstOrNull { str(it, "id") == str(entry, "accountId") }?.let { str(it, "name") }.orEmpty()
    val totalRefunded = str(entry, "refunded", "0")
    // Stays null until a schema is assigned, and the custom-field list draws nothing meanwhile.
    val schemaState = remember(entry) { mutableStateOf<JSONObject?>(null) }
    val errorState = remember(entry) { mutableStateOf("") }
    // Saved across recreation and keyed by entry id, so a pending delete confirmation survives
    // rotation but resets for another entry.
    val confirmState = rememberSaveable(entry.optString("id")) { mutableStateOf(false) }
    // Not keyed by entry; it disables every button while deleteEntry runs.
    val busyState = remember { mutableStateOf(false) }
    NsSheet(kind, onClose = onClose) {
        Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(kind)
            Amount(str(entry, "amount"))
            Text(str(entry, "memo"))
            Text("发生时间：${str(entry, "occurredAt")}")
            Text("账户：$accountName")
            listOf("projectId" to "projects", "merchantId" to "merchants", "memberId" to "ledger-members").forEach { (key, scope) ->
                val label = basicLabels[scope].orEmpty()
                // Options are built with optional = true; a missing or unmatched id shows "未指定".
                val value = basicOptions(s.data.json?.optJSONObject("basic-data"), scope, str(entry, key), optional = true).firstOrNull { it.first == str(entry, key) }?.second ?: "未指定"
                Text("$label：$value")
            }
            if (str(entry, "kind") == "EXPENSE") Text("累计退款：¥ ${Money.format(totalRefunded)}")
            // Custom field values, shown only for fields the entry actually carries
            schemaState.value?.getJSONArray("fields")?.objects()?.forEach { field ->
                val fields = entry.getJSONObject("fields")
                val id = str(field, "id")
                if (fields.has(id)) {
                    // toString turns booleans into "true"/"false" and numbers into their JSON
                    // text; a select value with no matching option id shows the raw id.
                    val raw = fields.get(id).toString()
                    val shown = when (str(field, "type")) {
                        "select" -> field.optJSONArray("options")?.objects()?.firstOrNull { str(it, "id") == raw }?.let { str(it, "label") } ?: raw
                        "boolean" -> if (raw == "true") "是" else "否"
                        else -> raw
                    }
                    Text("${str(field, "label")}：$shown")
                }
            }
            // optInt gives 0 when a version is absent.
            Text("流水 v${entry.optInt("version")} · 字段 v${entry.optInt("schemaVersion")}", color = NsMuted, fontSize = 12.sp)
            if (errorState.value.isNotEmpty()) Text(errorState.value, color = NsExpense)
            Row {
                TextButton(onClick = onEdit, enabled = !busyState.value) { Text("编辑") }
                // Refunds are offered only while the refunded total stays below the amount
                if (str(entry, "kind") == "EXPENSE" && BigInteger(str(entry, "refunded", "0")) < BigInteger(str(entry, "amount"))) {
                    TextButton(onClick = onRefund, enabled = !busyState.value) { Text("退款") }
                }
            }
            if (confirmState.value) {
                Text("确认删除？这会影响余额和统计。")
                Button(onClick = { deleteEntry(vm, entry, operation, draftId, s, onClose, busyState, errorState) }, enabled = !busyState.value) { Text("确认") }
            } else {
                TextButton(onClick = { confirmState.value = true }, enabled = !busyState.value) { Text("删除") }
            }
        }
    }
}
