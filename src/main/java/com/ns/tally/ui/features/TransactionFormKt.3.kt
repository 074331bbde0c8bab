package com.ns.tally.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.DateTimeChoice
import com.ns.tally.ui.components.Heading
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.NsMark
import com.ns.tally.ui.components.QuickChoices
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.NsExpense
import com.ns.tally.ui.theme.NsMuted
import org.json.JSONObject

@Composable
private fun TransactionFormBody(
    isDelete: Boolean,
    basic: JSONObject,
    categories: List<JSONObject>,
    accounts: List<JSONObject>,
    fields: List<JSONObject>,
    id: String?,
    operation: String,
    s: NsState,
    vm: NsViewModel,
    target: FormTarget,
    initial: JSONObject,
    account: MutableState<String>,
    amount: MutableState<String>,
    kind: MutableState<String>,
    memo: MutableState<String>,
    date: MutableState<String>,
    member: MutableState<String>,
    merchant: MutableState<String>,
    project: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    toAccount: MutableState<String>,
    category: MutableState<String>,
    values: MutableState<JSONObject>,
    schema: MutableState<JSONObject?>,
    schemaReady: MutableState<Boolean>,
    unknown: MutableState<Boolean>,
    addCategory: MutableState<Boolean>,

    categoryParent: MutableState<String>,
    onClose: () -> Unit
) {
    // The scrolling column takes the leftover height with weight(1f), so the action column below
    // stays pinned above the keyboard and system bars.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                NsMark(34)
                // Closing is blocked while busy, so a request in flight cannot be abandoned
                // through this button.
                TextButton(onClick = onClose, enabled = !busy.value) { Text("关闭") }
            }
            // Delete takes priority over edit, and edit takes priority over refund, when choosing
            // the heading.
            Heading(
                if (isDelete) "确认删除的结果" else if (target.entry != null) "编辑流水" else if (kind.value == "REFUND") "记录退款" else "记一笔",
                "选择类型和用途，记下这一笔生活。"
            )
            // The same notice appears for a delete confirmation, because its outcome is tracked
            // like an unknown save.
            if (unknown.value || isDelete) NsCard { Text("保存结果未知：系统不会把它当作失败或成功。选择“联网确认 / 重试原操作”按原操作和 requestId 确认；确认前离开，下次冷启动仍会继续追踪。") }
            // The kind can change only for a brand-new entry; editing an entry, a refund or a
            // draft locks it, as does a busy or unknown state.
            if (!isDelete) {
                // Refund is only offered when the form already is a refund.
                QuickChoices("交易类型", kind.value, kindLabels.filterNot { it.key == "REFUND" && kind.value != "REFUND" }.toList(), { next ->
                    val old = kind.value
                    kind.value = next
                    // A refund carries its own category rules, so the category is cleared whenever
                    // the kind moves into or out of REFUND. Moves between other kinds keep it.
                    if (old == "REFUND" || next == "REFUND") category.value = ""
                    // Custom field values are reset on every kind change, including changes that
                    // keep the category.
                    values.value = JSONObject()
                }, !busy.value && !unknown.value && target.entry == null && target.refund == null && target.draft == null)
                OutlinedTextField(
                    amount.value,
                    { amount.value = it },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value && !unknown.value,
                    textStyle = LocalTextStyle.current.copy(fontSize = 30.sp, fontWeight = FontWeight.SemiBold),
                    label = { Text(if (kind.value == "ADJUSTMENT") "核对后的余额（元）" else "金额（元）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true
                )
                // Flips the sign of the adjustment amount.
                if (kind.value == "ADJUSTMENT") TextButton(onClick = {
                    amount.value = if (amount.value.startsWith('-')) amount.value.drop(1) else "-${amount.value}"
                }, enabled = !unknown.value && !busy.value) { Text("正号负号") }
                // Disabled accounts stay listed only while they are the selected one.
                Choice(if (kind.value == "TRANSFER") "转出账户" else "账户", account.value, accounts.filterNot { !it.optBoolean("enabled") && it.str("id") != account.value }.map { it.str("id") to it.str("name") }, { account.value = it }, !busy.value && !unknown.value)
                // The target list drops disabled accounts and the current source account, so a
                // transfer cannot pick the same account on both sides.
                if (kind.value == "TRANSFER") Choice("转入账户", toAccount.value, accounts.filter { it.optBoolean("enabled") && it.str("id") != account.value }.map { it.str("id") to it.str("name") }, { toAccount.value = it }, !busy.value && !unknown.value)
                if (kind.value == "EXPENSE" || kind.value == "INCOME") CategoryPicker(basic, kind.value, category.value, { category.value = it }, !busy.value && !unknown.value, {
                    categoryParent.value = it
                }, { categoryParent.value = it; addCategory.value = true })
                // Adding a category is disabled while s.data.cached is set.
                if (kind.value == "EXPENSE" || kind.value == "INCOME") TextButton(onClick = { addCategory.value = true }, enabled = !busy.value && !unknown.value && !s.data.cached) { Text("新增分类") }
                DateTimeChoice(date.value, { date.value = it }, !busy.value && !unknown.value)
                // Refunds lock project, merchant and member in the same way as the category and
                // custom fields.
                BasicPicker("项目", "projects", basic, project.value, { project.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                BasicPicker("商家", "merchants", basic, merchant.value, { merchant.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                BasicPicker("记账成员", "ledger-members", basic, member.value, { member.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                // The memo is capped at 1000 characters; longer input, pasted text included, is
                // cut silently.
                Input("备注", memo.value, { memo.value = it.take(1000) }, enabled = !busy.value && !unknown.value)
                if (kind.value == "REFUND") Text("退款沿用原支出的分类和自定义字段。", color = NsMuted)
                // Custom fields stay read-only until the schema is ready, so values cannot be
                // entered against a schema that has not loaded.
                if (kind.value != "REFUND") fields.forEach { field -> CustomField(field, values.value, { values.value = it }, !busy.value && !unknown.value && schemaReady.value) }
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (error.value.isNotEmpty()) Text(error.value, color = NsExpense)
            // Saving waits for the field schema, except in the unknown state, where a retry has to
            // stay possible even if the schema never loaded.
            val done = !busy.value && (schemaReady.value || unknown.value)
            Button(onClick = {
                vm.launch {
                    busy.value = true
                    error.value = ""
                    onClose()
                }
            }, enabled = done, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(if (busy.value) "正在确认…" else if (unknown.value) "联网确认 / 重试原操作" else "保存流水") }
            // Cancel is hidden while a result is unknown or a delete is pending, so the only way
            // forward there is confirm or retry.
            if (!unknown.value && !isDelete) OutlinedButton(onClick = {
                vm.launch {
                    error.value = ""
                    onClose()
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy.value) { Text("取消编辑") }
            Text("正式入账需要网络；草稿不计入余额与报表。", color = NsMuted, fontSize = 12.sp)
            Spacer(Modifier.height(24.dp))
        }
    }
}
