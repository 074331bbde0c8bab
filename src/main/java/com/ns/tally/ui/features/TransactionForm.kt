/*
 * Shows a transaction's details with edit, refund and a two-step delete, and drives a full-screen
 * form that creates, edits, refunds or retries a transaction. Form state lives in remembered
 * MutableState holders seeded once from a draft body, an existing entry or defaults. The same
 * holders are passed down to TransactionFormBody for editing, then to buildDraft and buildBody to
 * produce the request. Custom fields come from a schema fetched for the entry's recorded version,
 * and saving stays disabled until that schema has loaded. While busy is set, closing and most
 * inputs are disabled.
 */
package com.ns.tally.ui.features

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import java.util.UUID
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.components.Amount
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.NsExpense
import com.ns.tally.ui.theme.NsMuted
import java.math.BigInteger
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.ns.tally.ui.theme.nsIce
import org.json.JSONArray
import com.ns.tally.data.api.TransactionKind
import com.ns.tally.data.local.Draft
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.DateTimeChoice
import com.ns.tally.ui.components.Heading
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.NsMark
import com.ns.tally.ui.components.QuickChoices
import com.ns.tally.ui.components.DateChoice

/**
 * Detail dialog for one stored entry: it fetches the field schema for the entry's schemaVersion,
 * renders detailBody and keeps itself open while busy is set.
 */
@Composable
fun TransactionDetail(
    entry: JSONObject,
    s: NsState,
    vm: NsViewModel,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onRefund: () -> Unit,
){
    // Holders that outlive recomposition: the fetched schema (null until loaded), whether delete
    // confirmation is showing, the running flag and the last error text.
    val schema = remember { mutableStateOf<JSONObject?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // The operation and draft ids are generated once per dialog, so repeated confirm taps hand
    // submitTransactionDetail the same pair.
    val operation = remember { UUID.randomUUID().toString() }
    val draftId = remember { UUID.randomUUID().toString() }
    // Load the field schema for the version this entry was recorded with
    LaunchedEffect(entry){ try { schema.value = JSONObject(vm.call("/books/${s.book}/fields?version=${entry.optInt("schemaVersion")}")) } catch (e: Exception) { error.value = e.message ?: "历史字段加载失败" } }
    // Dismissing is ignored while an action is still running
    val closeIfIdle = remember(onClose) { { if (!busy.value) onClose() } }
    // The confirm slot carries only the close button; the delete actions live inside the
    // scrollable body.
    AlertDialog(onDismissRequest = closeIfIdle, confirmButton = { detailActions(onClose, busy) }, title = { Text("交易详情") }, text = { detailBody(entry, s, vm, operation, draftId, onClose, schema, error, onEdit, onRefund, busy, confirm) })
}

/**
 * Close button shared by the detail dialog, disabled while busy is set.
 */
@Composable
private fun detailActions(onClose: () -> Unit, busy: MutableState<Boolean>) { TextButton(onClose, enabled = !busy.value){ Text("关闭") } }

// Transaction detail screen: the entry's summary lines, its custom field values,
// the edit and refund buttons, and the delete confirmation flow.
@Composable
private fun detailBody(
    entry: JSONObject,
    s: NsState,
    vm: NsViewModel,
    operation: String,
    draftId: String,
    onClose: () -> Unit,
    schemaState: MutableState<JSONObject?>,
    errorState: MutableState<String>,
    onEdit: () -> Unit,
    onRefund: () -> Unit,
    // It disables every button while the delete runs.
    busyState: MutableState<Boolean>,
    confirmState: MutableState<Boolean>,
) {
    // An unknown or missing kind maps to an empty label rather than failing.
    val kind = kindLabels[str(entry, "kind")] ?: ""
    // The account name comes from matching accountId in the loaded accounts list; it is empty when
    // no data is loaded or no account matches.
    val accountName = s.data.json?.getJSONArray("accounts")?.objects()
        ?.firstOrNull { str(it, "id") == str(entry, "accountId") }?.let { str(it, "name") }.orEmpty()
    // Defaults to "0" so entries without a refunded value read as never refunded.
    val totalRefunded = str(entry, "refunded", "0")
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(kind)
            Amount(str(entry, "amount"))
            Text(str(entry, "memo"))
            Text("发生时间：${str(entry, "occurredAt")}")
            Text("账户：$accountName")
            // Each pair links an entry key to its basic-data scope. The id is looked up among that
            // scope's options, and a fixed fallback label is shown when it is unset or not found.
            listOf("projectId" to "projects", "merchantId" to "merchants", "memberId" to "ledger-members").forEach { (key, scope) ->
                val label = basicLabels[scope].orEmpty()
                val value = basicOptions(s.data.json?.optJSONObject("basic-data"), scope, str(entry, key), optional = true).firstOrNull { it.first == str(entry, key) }?.second ?: "未指定"
                Text("$label：$value")
            }
            // Only expenses carry a refund total; Money.format turns the stored value into display
            // text.
            if (str(entry, "kind") == "EXPENSE") Text("累计退款：¥ ${Money.format(totalRefunded)}")
            // Custom field values, shown only for fields the entry actually carries
            schemaState.value?.getJSONArray("fields")?.objects()?.forEach { field ->
                val fields = entry.getJSONObject("fields")
                val id = str(field, "id")
                if (fields.has(id)) {
                    // toString turns stored booleans into "true"/"false", which the boolean branch
                    // below compares against.
                    val raw = fields.get(id).toString()
                    // Select values are option ids resolved to labels, falling back to the raw id
                    // when the option is gone from the schema.
                    val shown = when (str(field, "type")) {
                        "select" -> field.optJSONArray("options")?.objects()?.firstOrNull { str(it, "id") == raw }?.let { str(it, "label") } ?: raw
                        "boolean" -> if (raw == "true") "是" else "否"
                        else -> raw
                    }
                    Text("${str(field, "label")}：$shown")
                }
            }
            // Muted footer with the entry's own version and the schema version it was recorded
            // under.
            Text("流水 v${entry.optInt("version")} · 字段 v${entry.optInt("schemaVersion")}", color = NsMuted, fontSize = 12.sp)
            if (errorState.value.isNotEmpty()) Text(errorState.value, color = NsExpense)
            Row {
                TextButton(onClick = onEdit, enabled = !busyState.value) { Text("编辑") }
                // Refunds are offered only while the refunded total stays below the amount
                if (str(entry, "kind") == "EXPENSE" && BigInteger(str(entry, "refunded", "0")) < BigInteger(str(entry, "amount"))) {
                    TextButton(onClick = onRefund, enabled = !busyState.value) { Text("退款") }
                }
            }
            // Delete takes two taps: the first only sets confirmState, and the second launches the
            // submission in the view model's scope.
            if (confirmState.value) {
                Text("确认删除？这会影响余额和统计。")
                Button(onClick = { vm.launch { submitTransactionDetail(entry, operation, draftId, vm, s, onClose, busyState, errorState) } }, enabled = !busyState.value) { Text("确认") }
            } else {
                TextButton(onClick = { confirmState.value = true }, enabled = !busyState.value) { Text("删除") }
            }
    }
}

@Composable
private fun transactionDetailCloseButton(onClose: () -> Unit, busy: MutableState<Boolean>) {
    // Closing is blocked while a submission is still running.
    TextButton(
        onClick = onClose,
        enabled = !busy.value
    ) {
        Text(text = "Close")
    }
}

/**
 * Generic helper that throws the given Throwable cast to T.
 */
private fun <T : Throwable> rethrow(thrown: Throwable): RuntimeException {
    @Suppress("UNCHECKED_CAST")
    throw thrown as T
}

/**
 * Full-screen transaction form. It seeds state once from the draft, entry or refund target,
 * reloads the schema for stored records and opens the category editor over the form when asked.
 */
@Composable
fun TransactionForm(
    target: FormTarget,
    s: NsState,
    vm: NsViewModel,
    onClose: () -> Unit
) {
    // Seed priority: the draft body first, then the existing entry, then an empty object. It is
    // remembered, so later changes to target do not reseed the form.
    val initial = remember { target.draft?.let { JSONObject(it.body) } ?: (target.entry ?: JSONObject()) }
    // A draft keeps its own id; a new form gets a fresh one.
    val id = remember { target.draft?.id ?: UUID.randomUUID().toString() }
    // Reusing operationId from the seed keeps the same id when a draft or unknown submission is
    // sent again.
    val operation = remember { initial.str("operationId").ifEmpty { UUID.randomUUID().toString() } }

    // A refund target forces REFUND; otherwise the seed's kind is used, defaulting to EXPENSE.
    val kind = remember { mutableStateOf(if (target.refund != null) "REFUND" else initial.str("kind", "EXPENSE")) }
    // Money.yuan converts the stored amount to the editable yuan text; a missing amount stays
    // empty.
    val amount = remember { mutableStateOf(initial.str("amount").let { if (it.isEmpty()) "" else Money.yuan(it) }) }
    val accounts = s.data.json?.getJSONArray("accounts")?.objects() ?: emptyList()
    val categories = s.data.json?.getJSONArray("categories")?.objects() ?: emptyList()
    // Without a stored account, the first enabled account is preselected, or an empty id if none
    // is enabled.
    val account = remember { mutableStateOf(initial.str("accountId").ifEmpty { accounts.firstOrNull { it.optBoolean("enabled") }?.str("id").orEmpty() }) }
    val toAccount = remember { mutableStateOf(initial.str("toAccountId")) }
    // The default category is the first basic-data category whose category record has the kind
    // chosen at first composition.
    val category = remember {
        mutableStateOf(initial.str("categoryId").ifEmpty {
            basicOptions(s.data.json?.optJSONObject("basic-data"), "categories")
                .firstOrNull { option -> categories.any { it.str("id") == option.first && it.str("kind") == kind.value } }
                ?.first.orEmpty()
        })
    }
    // For refunds, project, merchant and member come from the original expense, so the refund
    // inherits them.
    val source = target.refund ?: initial
    val project = remember { mutableStateOf(source.str("projectId")) }
    val merchant = remember { mutableStateOf(source.str("merchantId")) }
    val member = remember { mutableStateOf(source.str("memberId")) }

    val basic = s.data.json?.optJSONObject("basic-data") ?: JSONObject()
    val categoryParent = remember { mutableStateOf("") }
    val addCategory = remember { mutableStateOf(false) }
    val memo = remember { mutableStateOf(initial.str("memo")) }
    // The stored instant is shown in the system zone, truncated to minutes. A missing or
    // unparsable occurredAt falls back to the current time.
    val date = remember {
        mutableStateOf(
            runCatching {
                Instant.parse(initial.getString("occurredAt")).atZone(ZoneId.systemDefault()).toLocalDateTime().withSecond(0).withNano(0).toString()
            }.getOrElse { LocalDateTime.now().withSecond(0).withNano(0).toString() }
        )
    }
    // The toString round trip copies the seed's fields, so editing never mutates initial.
    val values = remember { mutableStateOf(JSONObject(initial.optJSONObject("fields")?.toString() ?: "{}")) }
    // Uses the current schema from loaded data, or version 1 with no fields when nothing is
    // loaded.
    val schema = remember { mutableStateOf(s.data.json?.getJSONObject("fields") ?: JSONObject().put("version", 1).put("fields", JSONArray())) }
    // Only a brand-new form can use the current schema right away; entries and drafts must wait
    // for the schema of their recorded version.
    val schemaReady = remember { mutableStateOf(target.entry == null && target.draft == null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val unknown = remember { mutableStateOf(target.draft?.unknown ?: false) }
    val isDelete = target.draft?.method == "DELETE"

    // Runs once per composition. On failure schemaReady stays false, which keeps custom fields and
    // saving disabled, and the message is shown.
    LaunchedEffect(Unit) {
        if (!schemaReady.value) {
            try {
                // Asks for the seed's schemaVersion, or the current schema's version when the seed
                // has none.
                val body = vm.call("/books/${s.book}/fields?version=${initial.optInt("schemaVersion", schema.value.optInt("version"))}")
                schema.value = JSONObject(body)
                schemaReady.value = true
            } catch (e: Exception) {
                error.value = e.message ?: "历史字段尚未加载"
            }
        }
    }

    // Recomputed on every recomposition, so switching kind swaps the visible custom fields; only
    // enabled fields that list the current kind are kept.
    val fields = schema.value.getJSONArray("fields").objects()
        .filter { field -> field.optBoolean("enabled") && (0 until field.getJSONArray("kinds").length()).any { field.getJSONArray("kinds").getString(it) == kind.value } }

    // The category editor is seeded with the current kind and the chosen parent. Saving selects
    // the new category and hides the editor; cancelling only hides it.
    if (addCategory.value) {
        BasicEdit(
            "categories",
            JSONObject().put("kind", kind.value).put("parentId", categoryParent.value),
            basic,
            s,
            vm,
            { addCategory.value = false },
        ) {
            category.value = it
            addCategory.value = false
        }
    }

    // Edge-to-edge dialog; dismissal goes through closeIfIdle, so it cannot close mid-submission.
    Dialog(
        onDismissRequest = { closeIfIdle(onClose, busy) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // Dark system bar icons on the dialog's own window
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                val ctrl = WindowCompat.getInsetsController(window, view)
                ctrl.isAppearanceLightStatusBars = true
                ctrl.isAppearanceLightNavigationBars = true
            }
        }
        // All state holders are passed down, so TransactionFormBody edits the same objects this
        // function remembers.
        Surface(modifier = Modifier.fillMaxSize(), color = nsIce) {
            TransactionFormBody(
                isDelete = isDelete, target = target, basic = basic, categories = categories, accounts = accounts, s = s, vm = vm, fields = fields, onClose = onClose, busy = busy,
                kind = kind, unknown = unknown, values = values, category = category, amount = amount, account = account, toAccount = toAccount, categoryParent = categoryParent,
                addCategory = addCategory, date = date, project = project, merchant = merchant, member = member, memo = memo, schemaReady = schemaReady, initial = initial, error = error, id = id, operation = operation, schema = schema
            )
        }
    }
}

/**
 * Turns the form state into the JSON request body.
 */
private fun buildBody(
    operation: String,
    fields: List<JSONObject>,
    target: FormTarget,
    initialMap: JSONObject,
    accountItems: List<JSONObject>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    account: MutableState<String>,
    memo: MutableState<String>,
    date: MutableState<String>,
    schema: MutableState<JSONObject>,
    values: MutableState<JSONObject>,
    toAccount: MutableState<String>,
    category: MutableState<String>,
    project: MutableState<String>,
    merchant: MutableState<String>,
    member: MutableState<String>
): JSONObject {
    // Fails early on a kind the API does not know.
    TransactionKind.valueOf(kind.value)
    // An empty amount is sent as the parsed value of "0". The local date text is converted to an
    // instant in the system zone, and a malformed date makes LocalDateTime.parse throw.
    val body = JSONObject()
        .put("operationId", operation).put("kind", kind.value)
        .put("amount", Money.parse(amount.value.ifEmpty { "0" })).put("accountId", account.value)
        .put("memo", memo.value).put("occurredAt", LocalDateTime.parse(date.value).atZone(ZoneId.systemDefault()).toInstant().toString())
        .put("schemaVersion", schema.value.getInt("version"))

    // Entered values win over field defaults; fields with neither are left out.
    val fieldMap = JSONObject()
    fields.forEach { field ->
        val id = str(field, "id")
        // org.json drops a key put with null. For example, values {"a":"x"} and field b with
        // default 5 give {"a":"x","b":5}, while a field with neither is absent.
        fieldMap.put(id, if (values.value.has(id) && values.value.opt(id) != "") values.value.get(id) else if (field.has("defaultValue")) field.get("defaultValue") else null)
    }
    body.put("fields", fieldMap)

    // Only transfers carry a destination account.
    if (kind.value == "TRANSFER") {
        body.put("toAccountId", toAccount.value)
    }
    // Only expenses and incomes carry a category.
    if (kind.value == "EXPENSE" || kind.value == "INCOME") {
        body.put("categoryId", category.value)
    }
    if (kind.value == "REFUND") {
        // A refund links to its original: the refund target's id, or for a reloaded draft the
        // originalId kept in its body.
        body.put("originalId", target.refund?.let { str(it, "id") } ?: str(initialMap, "originalId"))
    }
    if (kind.value == "ADJUSTMENT") {
        val selected = accountItems.firstOrNull { str(it, "id") == account.value }
        // Adjustments send the selected account's version; if the account is not in the list, the
        // null put leaves the key out.
        body.put("accountVersion", selected?.getInt("version"))
    }
    // A stored baseVersion wins, then the edited entry's version, then 1. For example, editing an
    // entry at version 3 with no baseVersion sends 3.
    if (target.entry != null || initialMap.has("baseVersion")) {
        body.put("baseVersion", initialMap.optInt("baseVersion", target.entry?.optInt("version") ?: 1))
    }
    // Empty selections are sent as explicit JSON null rather than omitted.
    body
        .put("projectId", if (project.value.isEmpty()) JSONObject.NULL else project.value)
        .put("merchantId", if (merchant.value.isEmpty()) JSONObject.NULL else merchant.value)
        .put("memberId", if (member.value.isEmpty()) JSONObject.NULL else member.value)
    return body
}

/** Build the queued mutation. When the form holds an unknown draft, the stored draft is returned as it is. */
suspend fun buildDraft(
    vm: NsViewModel,
    id: String,
    nsState: NsState,
    target: FormTarget,
    unknown: MutableState<Boolean>,
    operation: String,
    fields: List<JSONObject>,
    initialMap: JSONObject,
    accountItems: List<JSONObject>,
    kind: MutableState<String>,
    amount: MutableState<String>,
    account: MutableState<String>,
    memo: MutableState<String>,
    date: MutableState<String>,
    schema: MutableState<JSONObject>,
    values: MutableState<JSONObject>,
    toAccount: MutableState<String>,
    category: MutableState<String>,
    project: MutableState<String>,
    merchant: MutableState<String>,
    member: MutableState<String>
): Draft {
    // In the unknown state the stored draft is resent exactly as saved; a missing draft throws via
    // error().
    if (unknown.value) return vm.repo.db.drafts().get(id) ?: error("\u539f\u59cb\u8349\u7a3f\u4e0d\u5b58\u5728")
    // Requires a stored session; `!!` throws if there is none.
    val authenticated = vm.session.read()!!
    val owner = authenticated.getString("userId")
    val book = nsState.book
    // A draft keeps its stored path. Otherwise new records target the book's transaction
    // collection and edits target the entry by id.
    val path = target.draft?.path ?: ("/books/" + nsState.book + "/transactions" + (target.entry?.let { "/" + str(it, "id") } ?: ""))
    // POST creates, PATCH edits, and a draft keeps its recorded method, such as DELETE.
    val method = target.draft?.method ?: if (target.entry == null) "POST" else "PATCH"
    val body = buildBody(operation, fields, target, initialMap, accountItems, kind, amount, account, memo, date, schema, values, toAccount, category, project, merchant, member).toString()
    return Draft(id, owner, book, path, method, body, false)
}

/**
 * Shared dismiss guard: does nothing while busy is set.
 */
private fun closeIfIdle(onClose: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) onClose()
}

/**
 * Form layout: a scrolling editor above a pinned action column, with inputs disabled while busy or
 * while the outcome is unknown.
 */
@Composable
private fun TransactionFormBody(
    isDelete: Boolean,
    basic: JSONObject,
    categories: List<JSONObject>,
    accounts: List<JSONObject>,
    fields: List<JSONObject>,
    id: String,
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
    schema: MutableState<JSONObject>,
    schemaReady: MutableState<Boolean>,
    unknown: MutableState<Boolean>,
    addCategory: MutableState<Boolean>,

    categoryParent: MutableState<String>,
    onClose: () -> Unit
) {
    // Insets and IME padding keep the action column above system bars and the keyboard.
    Column(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding()) {
        // weight(1f) gives the scroll area the remaining height, so the actions below stay
        // visible.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                NsMark(34)
                TextButton(onClick = onClose, enabled = !busy.value) { Text("关闭") }
            }
            // Heading precedence: delete draft, then edit, then refund, then new entry.
            Heading(
                if (isDelete) "确认删除的结果" else if (target.entry != null) "编辑流水" else if (kind.value == "REFUND") "记录退款" else "记一笔",
                "选择类型和用途，记下这一笔生活。"
            )
            // The explanatory card shows for unknown outcomes and delete drafts.
            if (unknown.value || isDelete) NsCard { Text("保存结果未知：系统不会把它当作失败或成功。选择“联网确认 / 重试原操作”按原操作和 requestId 确认；确认前离开，下次冷启动仍会继续追踪。") }
            if (!isDelete) {
                // Refund is only offered when the form already is a refund.
                QuickChoices("交易类型", kind.value, kindLabels.filterNot { it.key == "REFUND" && kind.value != "REFUND" }.toList(), { next ->
                    val old = kind.value
                    kind.value = next
                    if (old == "REFUND" || next == "REFUND") category.value = ""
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
                // The destination list excludes disabled accounts and the current source account.
                if (kind.value == "TRANSFER") Choice("转入账户", toAccount.value, accounts.filter { it.optBoolean("enabled") && it.str("id") != account.value }.map { it.str("id") to it.str("name") }, { toAccount.value = it }, !busy.value && !unknown.value)
                // The first callback records the chosen parent; the second also opens the category
                // editor under that parent.
                if (kind.value == "EXPENSE" || kind.value == "INCOME") CategoryPicker(basic, kind.value, category.value, { category.value = it }, !busy.value && !unknown.value, {
                    categoryParent.value = it
                }, { categoryParent.value = it; addCategory.value = true })
                // Adding a category is disabled while the loaded data is cached.
                if (kind.value == "EXPENSE" || kind.value == "INCOME") TextButton(onClick = { addCategory.value = true }, enabled = !busy.value && !unknown.value && !s.data.cached) { Text("新增分类") }
                DateTimeChoice(date.value, { date.value = it }, !busy.value && !unknown.value)
                // Project, merchant and member are locked for refunds because they come from the
                // original expense.
                BasicPicker("项目", "projects", basic, project.value, { project.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                BasicPicker("商家", "merchants", basic, merchant.value, { merchant.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                BasicPicker("记账成员", "ledger-members", basic, member.value, { member.value = it }, s, vm, !busy.value && !unknown.value && kind.value != "REFUND")
                // Memo input is capped at 1000 characters.
                Input("备注", memo.value, { memo.value = it.take(1000) }, enabled = !busy.value && !unknown.value)
                if (kind.value == "REFUND") Text("退款沿用原支出的分类和自定义字段。", color = NsMuted)
                // Custom inputs stay disabled until the matching schema version has loaded.
                if (kind.value != "REFUND") fields.forEach { field -> CustomField(field, values.value, { values.value = it }, !busy.value && !unknown.value && schemaReady.value) }
            }
        }
        Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (error.value.isNotEmpty()) Text(error.value, color = NsExpense)
            // An unknown outcome can be retried without the schema, since buildDraft then resends
            // the stored draft untouched.
            val done = !busy.value && (schemaReady.value || unknown.value)
            Button(onClick = {
                vm.launch {
                    // Receives every holder, so the submission reads the values current at tap
                    // time.
                    submitTransactionForm(vm, onClose, id, busy, error, s, target, unknown, operation, fields, initial, accounts, kind,
                        amount, account, memo, date, schema, values, toAccount, category, project, merchant, member)
                }
            }, enabled = done, modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)) { Text(if (busy.value) "正在确认…" else if (unknown.value) "联网确认 / 重试原操作" else "保存流水") }
            // A draft stays on this device only; one of unknown outcome is kept as it is.
            if (!unknown.value && !isDelete) OutlinedButton(onClick = {
                vm.launch {
                    // Saving a draft uses the same state set as submission, plus the error holder.
                    saveDraftAndClose(vm, onClose, id, s, target, unknown, operation, fields, initial, accounts, kind,
                        amount, account, memo, date, schema, values, toAccount, category, project, merchant, member, error)
                }
            }, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp), enabled = !busy.value && schemaReady.value) { Text("存为草稿") }
            // Cancel clears the error and closes without saving anything.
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

// Switches the transaction kind, clears the custom values and selects the first
// category option that belongs to the new kind.
private fun onKindSelected(
    basic: JSONObject,
    kindState: MutableState<String>,
    valuesState: MutableState<JSONObject>,
    categories: List<JSONObject>,
    categoryState: MutableState<String>,
    selectedKind: String,
) {
    kindState.value = selectedKind
    valuesState.value = JSONObject()
    val firstCategory = basicOptions(basic, "categories").firstOrNull { item ->
        categories.any { category -> category.str("id") == item.first && category.str("kind") == selectedKind }
    }?.first.orEmpty()
    categoryState.value = firstCategory
}

/**
 * Renders one custom field and writes changes back as a fresh copy of the values object.
 */
@Composable
private fun CustomField(
    field: JSONObject,
    values: JSONObject,
    onChange: (JSONObject) -> Unit,
    enabled: Boolean,
) {
    val id = field.str("id")
    // Required fields get a trailing asterisk in their label.
    val label = field.str("label") + if (field.optBoolean("required")) " *" else ""
    // A stored value wins, then the field default, then empty text.
    val value = when {
        values.has(id) -> values.get(id).toString()
        !field.has("defaultValue") -> ""
        else -> field.get("defaultValue").toString()
    }
    // Each change copies values, so the old object is never mutated. Empty text removes the key,
    // so the empty option means unset. Boolean fields store a real Boolean: "false" becomes false.
    val updateField = remember(values, id, field, onChange) {
        { text: String ->
            val updated = JSONObject(values.toString())
            if (text.isEmpty()) updated.remove(id)
            else updated.put(id, if (field.str("type") == "boolean") text == "true" else text)
            onChange(updated)
        }
    }
    when (field.str("type")) {
        "select" -> {
            // A leading empty option allows clearing. Disabled options stay listed only while they
            // are the current value.
            val options = (listOf("" to "未填写") + (field.optJSONArray("options")?.objects() ?: emptyList())
                .filter { it.optBoolean("enabled") || it.str("id") == value }
                .map { it.str("id") to it.str("label") })
            Choice(label, value, options, updateField, enabled)
        }
        "date" -> DateChoice(label, value, updateField, enabled)
        "boolean" -> QuickChoices(
            label,
            value,
            listOf("" to "未填写", "true" to "是", "false" to "否"),
            updateField,
            enabled,
        )
        else -> OutlinedTextField(
            value = value,
            onValueChange = updateField,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(
                keyboardType = when (field.str("type")) {
                    "integer" -> KeyboardType.Number
                    "decimal" -> KeyboardType.Decimal
                    else -> KeyboardType.Text
                },
            ),
            singleLine = true,
        )
    }
}
