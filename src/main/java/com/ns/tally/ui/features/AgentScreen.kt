/*
 * Builds the bookkeeping assistant screen: the user describes spending or income in text, the
 * server returns draft entries, and each draft is shown as an editable card that can be saved,
 * cancelled or confirmed. Draft changes (generate, save, confirm, cancel) go through the top-level
 * act, which marks the screen busy, runs one call in the screen's coroutine scope and merges the
 * returned drafts into the list by id. State lives in per-book MutableStates created in
 * AgentScreen and passed down. A bookSession flag turns false on dispose, so late responses stop
 * writing. Confirming stores the draft as a pending recovery in vm.session before posting, so an
 * unanswered confirm can be re-sent from the recovery card instead of generating again.
 */
package com.ns.tally.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Heading
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.str
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.CancellationException
import com.ns.tally.data.repo.objects
import androidx.compose.runtime.MutableState
import com.ns.tally.domain.AgentDraftState
import com.ns.tally.domain.agentReviewIssues
import com.ns.tally.domain.Money
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.ui.Alignment
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import java.time.Instant
import java.time.ZoneOffset
import java.time.LocalDateTime
import com.ns.tally.data.repo.HttpFailure
import kotlinx.coroutines.CoroutineScope

/**
 * Every piece of screen state is remembered with book as key, so switching books starts from empty
 * drafts, a blank description and a fresh request id; foreground only controls the capabilities
 * polling below.
 */
@Composable
fun AgentScreen(s: NsState, vm: NsViewModel, foreground: Boolean = true) {
    val book = s.book
    // Starts from the recovery draft kept in vm.session for this book; non-null means an earlier
    // confirm got no answer, and the recovery card is shown.
    val recovery = remember(book) { mutableStateOf(vm.session.agentRecovery(s.book)) }
    val scope = rememberCoroutineScope()
    val path = "/books/$book/agent/drafts"
    val drafts = remember(book) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val text = remember(book) { mutableStateOf("") }
    val busy = remember(book) { mutableStateOf(false) }
    val error = remember(book) { mutableStateOf("") }
    // Passed to submitBatch when generating; it is replaced after each successful generation and
    // on every description edit, so re-submitting unchanged text reuses the same id.
    val requestId = remember(book) { mutableStateOf(UUID.randomUUID().toString()) }
    val generating = remember(book) { mutableStateOf(false) }
    val elapsed = remember(book) { mutableStateOf(0) }
    val notice = remember(book) { mutableStateOf("") }
    val warnings = remember(book) { mutableStateOf<List<String>>(emptyList()) }
    // Attached to the progress card so the busy effect can scroll it into view.
    val progressRequester = remember { BringIntoViewRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // While busy: hide the keyboard, scroll the progress card into view and count the seconds waited.
    LaunchedEffect(busy.value) {
        // Keyed on busy: when busy turns false the effect restarts and returns here, which cancels
        // the counting loop of the previous run; elapsed keeps its last value until the next
        // request resets it.
        if (!busy.value) return@LaunchedEffect
        elapsed.value = 0
        keyboard?.hide()
        // The progress card is only composed once busy is true, so a short pause lets it be laid
        // out before bringIntoView scrolls to it.
        delay(120)
        progressRequester.bringIntoView()
        while (true) {
            delay(1_000)
            elapsed.value += 1
        }
    }
    // Cleared when the book changes or the screen leaves composition; callbacks check it so a
    // response arriving afterwards does not write into the old book's state.
    val bookSession = remember(book) { mutableStateOf(true) }
    DisposableEffect(book) { onDispose { bookSession.value = false } }

    suspend fun reload() {
        val rows = JSONArray(vm.call(path)).let { arr -> List(arr.length()) { arr.getJSONObject(it) } }
        if (bookSession.value) drafts.value = rows
    }

    // Runs one agent request; the response may carry refreshed drafts, a notice and warnings.
    fun act(generate: Boolean = false, block: suspend () -> String) {
        if (busy.value) return
        busy.value = true
        generating.value = generate
        error.value = ""
        scope.launch {
            try {
                val raw = block()
                val result = if (raw.isBlank()) JSONObject() else JSONObject(raw)
                if (bookSession.value) {
                    result.optJSONArray("drafts")?.let { arr -> drafts.value = List(arr.length()) { arr.getJSONObject(it) } }
                    notice.value = result.optString("notice")
                    warnings.value = result.optJSONArray("warnings")?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty()
                    if (generate) {
                        text.value = ""
                        requestId.value = UUID.randomUUID().toString()
                    }
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                if (bookSession.value) error.value = e.message ?: "操作失败"
            } finally {
                if (bookSession.value) {
                    busy.value = false
                    generating.value = false
                }
            }
        }
    }

    // Initial load of this book's drafts; a failure shows its message, or the fallback text when
    // it has none.
    LaunchedEffect(book) {
        try {
            reload(vm, path, book, bookSession, drafts)
        } catch (e: Exception) {
            error.value = e.message ?: "读取失败"
        }
    }
    // imePadding plus vertical scrolling keeps the description field reachable above the soft
    // keyboard.
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Heading("说一笔，核对后再记。", "待确认条目保留30分钟，确认前不入账。解析方式以条目标识为准。")
        // Label for the parser in use; it is replaced by the polling loop below once the first
        // answer or failure arrives.
        val mode = remember { mutableStateOf("正在读取解析方式…") }
        // Polls the parser capabilities every 5 seconds while the screen is in the foreground.
        LaunchedEffect(book, foreground) {
            // Keyed on foreground: going to the background restarts the effect, which returns at
            // once and so ends the polling loop; coming back starts it again with an immediate
            // request.
            if (!foreground) return@LaunchedEffect
            while (true) {
                try {
                    val caps = JSONObject(vm.call("/agent/capabilities"))
                    // mode "rules" shows the local-rules label; any other value shows the
                    // connection name, falling back to the default-connection text, and the model.
                    if (bookSession.value) mode.value =
                        if (caps.str("mode") == "rules") "本地规则解析 · 未连接大模型" else "模型解析 · " + caps.str("connectionName", "默认连接") + " / " + caps.str("model")
                } catch (e: Exception) {
                    // Cancellation is rethrown so the loop ends with the effect; any other failure
                    // shows the offline text and the loop retries after the delay.
                    if (e is CancellationException) throw e
                    if (bookSession.value) mode.value = "模型状态同步暂不可用，联网后自动重试"
                }
                delay(5_000)
            }
        }
        Text(mode.value)
        OutlinedButton({ vm.page(6) }, enabled = !busy.value) { Text("去连接模型") }
        // The text card shares these state objects, so its generate request drives the busy flag,
        // notice and warnings shown here.
        NsCard { textCard(text, requestId, busy, generating, error, scope, bookSession, vm, book, drafts, notice, warnings, recovery) }
        if (busy.value) NsCard(Modifier.bringIntoViewRequester(progressRequester)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(Modifier.size(22.dp))
                Text(if (generating.value) "正在识别收支并生成待确认条目" else "正在处理当前条目")
            }
            // After 30 seconds the hint switches to the long-wait warning: 29 still shows the
            // normal text, 30 and up the warning.
            Text("已等待 ${elapsed.value} 秒 · " + (if (elapsed.value >= 30) "耗时较长，请勿重复提交；不会自动入账。" else "等待服务返回；不会自动入账。"))
        }
        if (notice.value.isNotEmpty()) Text(notice.value, color = MaterialTheme.colorScheme.primary)
        warnings.value.forEach { label -> Text(label, style = MaterialTheme.typography.bodySmall) }
        // Shown while a confirm outcome is uncertain; the button re-sends the stored draft's
        // confirm rather than creating new drafts.
        recovery.value?.let { pending ->
            NsCard {
                Text("上次确认结果待核对")
                Text("先查询原操作，避免重新生成导致重复记账。")
                Button({
                    confirmPending(pending, vm, book, path, recovery, bookSession, scope, busy, generating, error, drafts, text, requestId, notice, warnings)
                }, enabled = !busy.value) { Text("查询原操作") }
            }
        }
        // With a pending recovery the error gets an extra note telling the user to check the
        // original entry rather than book it again.
        if (error.value.isNotEmpty()) Text(error.value + if (recovery.value != null) "；确认结果不明，请查询原条目，勿重复入账。" else "", color = MaterialTheme.colorScheme.error)
        TextButton({
            // Runs outside act, so it does not set busy; the button is only disabled while another
            // request is running.
            refreshDrafts(scope, vm, path, book, bookSession, drafts, error)
        }, enabled = !busy.value) { Text("刷新") }
        drafts.value.forEach { item ->
            key(item.str("id"), item.optInt("version"), item.str("status")) {
                // Save sends the edited proposal through patchDraft, confirm goes through
                // confirmOriginal and cancel through cancelDraft; all three run via act, so only
                // one request runs at a time.
                AgentCard(item, s, busy.value, { patch ->
                    act(scope, busy, generating, error, vm, book, bookSession, drafts, text, requestId, notice, warnings) { patchDraft(vm, path, item, patch) }
                }, {
                    // Kept until the server answers, so an uncertain outcome can be checked later.
                    confirmOriginal(vm, book, path, recovery, bookSession, scope, busy, generating, error, drafts, text, requestId, notice, warnings, item)
                }, {
                    act(scope, busy, generating, error, vm, book, bookSession, drafts, text, requestId, notice, warnings) { cancelDraft(vm, path, item) }
                })
            }
        }
        Spacer(Modifier.height(36.dp))
    }
}

/** The assistant screen's state, as act and reload work on it. */
class AgentScreenState(
    val scope: CoroutineScope,
    val stateBusy: MutableState<Boolean>,
    val stateError: MutableState<String>,
    val stateRequestId: MutableState<String>,
    val stateDrafts: MutableState<List<JSONObject>>,
    val stateText: MutableState<String>,
    val stateGenerating: MutableState<Boolean>,
    val stateNotice: MutableState<String>,
    val stateWarnings: MutableState<List<String>>,
    val stateAlive: MutableState<Boolean>,
    val stateRecovery: MutableState<JSONObject?> = mutableStateOf(null),
    val stateElapsed: MutableState<Int> = mutableStateOf(0),
)

/**
 * Each property below reads and writes the value of its MutableState, so a write from act
 * recomposes whatever reads that state.
 */
private var AgentScreenState.recovery
    get() = stateRecovery.value
    set(value) { stateRecovery.value = value }

private var AgentScreenState.busy
    get() = stateBusy.value
    set(value) { stateBusy.value = value }

private var AgentScreenState.error
    get() = stateError.value
    set(value) { stateError.value = value }

private var AgentScreenState.requestId
    get() = stateRequestId.value
    set(value) { stateRequestId.value = value }

private var AgentScreenState.drafts
    get() = stateDrafts.value
    set(value) { stateDrafts.value = value }

private var AgentScreenState.text
    get() = stateText.value
    set(value) { stateText.value = value }

private var AgentScreenState.generating
    get() = stateGenerating.value
    set(value) { stateGenerating.value = value }

private var AgentScreenState.elapsed
    get() = stateElapsed.value
    set(value) { stateElapsed.value = value }

private var AgentScreenState.notice
    get() = stateNotice.value
    set(value) { stateNotice.value = value }

private var AgentScreenState.warnings
    get() = stateWarnings.value
    set(value) { stateWarnings.value = value }

/**
 * alive wraps the screen's bookSession flag.
 */
private var AgentScreenState.alive
    get() = stateAlive.value
    set(value) { stateAlive.value = value }

// Only applies the loaded drafts if the screen is still shown for the same book.
internal suspend fun reload(vm: NsViewModel, path: String, book: String, alive: MutableState<Boolean>, drafts: MutableState<List<JSONObject>>) {
    // The call is made even when the screen has gone; only the assignment is skipped, and a
    // failing call throws to the caller.
    val loaded = JSONArray(vm.call(path)).objects()
    if (alive.value && vm.state.value.book == book) drafts.value = loaded
}

private suspend fun reload(vm: NsViewModel, path: String, book: String, s: AgentScreenState) = reload(vm, path, book, s.stateAlive, s.stateDrafts)

/**
 * Shared runner for draft requests. The busy check makes a second call while one is running a
 * no-op, not a queued request; busy, generating and error are set before the coroutine starts, so
 * the buttons disable at once.
 */
private fun act(
    vm: NsViewModel,
    s: AgentScreenState,
    book: String,
    generation: Boolean,
    op: suspend () -> JSONObject
) {
    if (s.busy) return
    s.busy = true
    s.generating = generation
    s.error = ""
    s.scope.launch {
        try {
            val result = op()
            // Results are applied only while the screen is alive and still on the same book; the
            // catch and finally branches check alive alone.
            if (s.alive && vm.state.value.book == book) {
                // A response with a drafts array yields that list; any other response, such as the
                // one confirmOriginal returns, is taken as a single draft.
                val created = if (result.has("drafts")) result.getJSONArray("drafts").objects() else listOf(result)
                // Example: drafts [B, A v1] and a result of A v2 give ids {A} and a new list [A
                // v2, B].
                val ids = created.map { it.str("id") }.toSet()
                // Returned drafts go first and replace older entries with the same id.
                s.drafts = created + s.drafts.filterNot { it.str("id") in ids }
                if (generation) {
                    s.text = ""
                    s.requestId = UUID.randomUUID().toString()
                    // The count covers only the drafts in this response, not the whole list.
                    s.notice = "已生成 ${created.size} 条待确认条目，请逐条核对后确认入账。"
                    s.warnings = result.optJSONArray("warnings")?.let { array ->
                        List(array.length()) { array.getString(it) }
                    }.orEmpty()
                }
                // vm.refresh runs once per response, however many of its drafts are confirmed.
                if (created.any { it.str("status") == "CONFIRMED" }) vm.refresh()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine ends; other failures show their message,
            // or the fallback text asking to retry the original entry.
            if (e is CancellationException) throw e
            if (s.alive) s.error = e.message ?: "连接中断，请重试原条目"
        } finally {
            // Busy is only cleared on a live screen; after dispose these states belong to a screen
            // that is gone.
            if (s.alive) {
                s.busy = false
                s.generating = false
            }
        }
    }
}

/**
 * Card for one agent draft: an editable copy of its proposal together with the
 * review issues found for it.
 */
@Composable
private fun AgentCard(
    d: JSONObject,
    s: NsState,
    busy: Boolean,
    revise: (JSONObject) -> Unit,
    confirm: () -> Unit,
    cancel: () -> Unit,
) {
    // Deep copy via a JSON string round trip, so edits never touch the draft object in the list.
    // These remembered states have no keys; the parent's key() resets them when version or status
    // changes.
    val proposal = remember { mutableStateOf(JSONObject(d.getJSONObject("proposal").toString())) }
    val amount = remember {
        // The input holds a plain number: the amount goes through Money.format with its commas
        // removed, so a formatted "1,234.50" would become "1234.50"; an absent amount gives an
        // empty field.
        mutableStateOf(proposal.value.str("amount").takeIf { it.isNotEmpty() }?.let { Money.format(proposal.value.str("amount")).replace(",", "") } ?: "")
    }
    val error = remember { mutableStateOf("") }
    val dirty = remember { mutableStateOf(false) }
    val status = d.str("status")
    // Editing is blocked for statuses AgentDraftState rejects and while any request is running.
    val editable = AgentDraftState.editable(status) && !busy
    val data = s.data.json
    val basic = data?.optJSONObject("basic-data") ?: JSONObject()
    val accounts = data?.optJSONArray("accounts")?.objects().orEmpty()
    val categories = basic.optJSONArray("categories")?.objects().orEmpty()
    val fields = data?.optJSONObject("fields")?.optJSONArray("fields")?.objects().orEmpty()
    // Issues are recomputed on every composition from the edited proposal and the raw amount text,
    // so a fix clears its issue at once.
    val issues = agentReviewIssues(proposal.value, amount.value, accounts, categories, fields).toMutableMap()
    // Example: local issues {amount} and server errors {amount, kind} keep the local amount
    // message and add the server's kind message.
    if (!dirty.value) {
        // Until the user edits the draft, server field errors fill in keys
        // that have no local issue.
        d.optJSONObject("fieldErrors")?.let { serverErrors ->
            serverErrors.keys().forEach { key -> if (key !in issues) issues[key] = serverErrors.optString(key) }
        }
    }
    NsCard {
        agentCardContent(status, d, issues, editable, data, revise, proposal, dirty, amount, basic, error, cancel, busy, confirm)
    }
}

private fun readProposal(proposal: MutableState<JSONObject>) = proposal.value
private fun readError(error: MutableState<String>) = error.value
private fun writeError(error: MutableState<String>, value: String) { error.value = value }
private fun writeProposal(proposal: MutableState<JSONObject>, value: JSONObject) { proposal.value = value }
private fun readDirty(dirty: MutableState<Boolean>) = dirty.value
private fun writeDirty(dirty: MutableState<Boolean>, value: Boolean) { dirty.value = value }
private fun readAmount(amount: MutableState<String>) = amount.value
private fun writeAmount(amount: MutableState<String>, value: String) { amount.value = value }

/**
 * Writes a copy with one key changed instead of mutating the current proposal, so Compose sees a
 * new value; any edit marks the card dirty, which hides server field errors and blocks confirming
 * until saved.
 */
private fun edit(proposal: MutableState<JSONObject>, dirty: MutableState<Boolean>, k: String, v: Any?) {
    val edited = JSONObject(readProposal(proposal).toString()).put(k, v)
    writeProposal(proposal, edited)
    writeDirty(dirty, true)
}

/** Body of the agent card: status, the editable draft fields and the confirm actions. */
@Composable
private fun ColumnScope.agentCardContent(
    status: String, d: JSONObject, issues: Map<String, String>,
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
    // Only parser "model" shows the model-suggestion label; any other value shows the local-rules
    // label.
    Text("第${d.optInt("version")}版 · ${if (str(d, "parser") == "model") "模型建议" else "本地规则解析"}")
    // Confirmed drafts show their transaction read-only and stop here, as do cancelled and expired
    // drafts below.
    if (status == "CONFIRMED") {
        val tx = d.getJSONObject("transaction")
        Text("¥${Money.format(str(tx, "amount"))}",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.headlineSmall)
        Text(str(tx, "memo"))
        Text("流水编号：${str(tx, "id")}")
        Text("已保存，可继续核对下一条。", style = MaterialTheme.typography.bodySmall)
        return
    }
    if (status in listOf("CANCELLED", "EXPIRED")) {
        Text("${str(p.value, "memo")} · 未入账")
        return
    }
    if (issues.isNotEmpty()) Text("还有 ${issues.size} 项待核对或补充", color = MaterialTheme.colorScheme.error)
    // Changing the kind also clears categoryId, since the category picker is filtered by kind; the
    // second edit builds on the first one's result.
    Choice("收支类型", str(p.value, "kind"), listOf("EXPENSE" to "支出", "INCOME" to "收入", "TRANSFER" to "转账"),
        { edit(p, dirty, "kind", it); edit(p, dirty, "categoryId", "") }, editable, issues["kind"])
    // Amount text is kept apart from the proposal and is only parsed into it when the changes are
    // saved.
    Input("金额（元）", amount.value, { amount.value = it; dirty.value = true }, enabled = editable, error = issues["amount"])
    // Only accounts whose enabled flag is true or absent are offered; for transfers this choice is
    // the source account.
    Choice(if (str(p.value, "kind") == "TRANSFER") "转出账户" else "支付账户", str(p.value, "accountId"),
        data?.optJSONArray("accounts")?.objects()?.filter { it.optBoolean("enabled", true) }
            ?.map { str(it, "id") to str(it, "name") } ?: emptyList(),
        { edit(p, dirty, "accountId", it) }, editable, issues["accountId"])
    if (str(p.value, "kind") == "TRANSFER") Choice("转入账户", str(p.value, "toAccountId"),
        data?.optJSONArray("accounts")?.objects()?.filter { it.optBoolean("enabled", true) }
            ?.map { str(it, "id") to str(it, "name") } ?: emptyList(),
        { edit(p, dirty, "toAccountId", it) }, editable, issues["toAccountId"])
    // Occurrence time shown as Beijing local time, trimmed to minutes.
    val date = remember { mutableStateOf(try {
        // Computed once per card, so later proposal changes do not reset it; take(16) also drops
        // seconds when LocalDateTime prints them, and a missing or unparsable occurredAt leaves
        // the field empty.
        Instant.parse(str(p.value, "occurredAt")).atOffset(ZoneOffset.ofHours(8)).toLocalDateTime().toString().take(16)
    } catch (e: Exception) { "" }) }
    Input("具体时间（北京时间 YYYY-MM-DDTHH:mm）", date.value, {
        agentCardOnDateChanged(date, p, dirty, it)
    }, enabled = editable, error = issues["occurredAt"])
    Row(verticalAlignment = Alignment.Top) {
        // Ticking this only sets timeConfirmed; typing a valid time also ticks it.
        Checkbox(p.value.optBoolean("timeConfirmed"), { edit(p, dirty, "timeConfirmed", it) }, enabled = editable)
        Text("采用上述时间")
    }
    // Transfers have no category; for other kinds a category issue draws an error border around
    // the picker.
    if (str(p.value, "kind") != "TRANSFER") Column(if (issues["categoryId"] != null) Modifier.border(1.dp, MaterialTheme.colorScheme.error, RoundedCornerShape(12.dp)).padding(12.dp) else Modifier) {
        CategoryPicker(basic, str(p.value, "kind", "EXPENSE"), str(p.value, "categoryId"), { edit(p, dirty, "categoryId", it) }, editable)
        issues["categoryId"]?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
    }
    Input("备注", str(p.value, "memo"), { edit(p, dirty, "memo", it) }, enabled = editable)
    // A field is shown when enabled (default true) and when the JSON text of its kinds array
    // contains the current kind; a field with no kinds array is hidden.
    data?.optJSONObject("fields")?.optJSONArray("fields")?.objects()?.filter {
        it.optBoolean("enabled", true) && (it.optJSONArray("kinds")?.toString()?.contains(str(p.value, "kind")) == true) }?.forEach { field ->
        val id = str(field, "id"); val fields = p.value.optJSONObject("fields") ?: JSONObject()
        // Select fields list only options whose enabled flag is true, with absent counting as
        // false; the chosen option id is stored under fields.id.
        if (str(field, "type") == "select") Choice(str(field, "label") + if (field.optBoolean("required")) " *" else "", str(fields, id),
            field.optJSONArray("options")?.objects()?.filter { it.optBoolean("enabled") }?.map { str(it, "id") to str(it, "label") } ?: emptyList(),
            { agentCardSetField(fields, id, p, dirty, it) }, editable, issues["fields.$id"])
        else if (str(field, "type") == "boolean") Choice(str(field, "label") + if (field.optBoolean("required")) " *" else "", fields.opt(id)?.toString() ?: "", listOf("" to "未填写", "true" to "是", "false" to "否"), {
            // Choosing unset removes the key from a copy of fields; "true" or "false" store a
            // Boolean, shown back through toString.
            if (it.isEmpty()) edit(p, dirty, "fields", JSONObject(fields.toString()).apply { remove(id) }) else agentCardSetField(fields, id, p, dirty, it == "true") }, editable, issues["fields.$id"])
        else Input(str(field, "label") + if (field.optBoolean("required")) " *" else "", str(fields, id), { agentCardSetField(fields, id, p, dirty, it) }, enabled = editable, error = issues["fields.$id"])
    }
    // missing and warnings come from the server draft, not the local edits, so they stay until a
    // new version arrives.
    d.optJSONArray("missing")?.let { a -> for (i in 0 until a.length()) { Text(a.getString(i), color=MaterialTheme.colorScheme.error)
    } }
    d.optJSONArray("warnings")?.let { a -> for (i in 0 until a.length()) { Text(a.getString(i), style=MaterialTheme.typography.bodySmall)
    } }
    if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
    // Save appears only after an edit; it sends the merged proposal through revise, and the card
    // stays dirty until the new version re-keys it.
    if (dirty.value && editable) OutlinedButton({ agentCardOnConfirm(p, amount, date, revise, error) }) { Text("判断已更新 · 保存修改") }
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        OutlinedButton(cancel, enabled = editable) { Text("取消预览") }
        // Confirm needs no running request, no unsaved edits, no issues, and
        // AgentDraftState.canConfirm to pass for the missing count; status UNKNOWN skips the issue
        // and canConfirm checks and becomes a retry of the original confirm.
        Button(confirm, enabled = !busy && !dirty.value && (issues.isEmpty() || status == "UNKNOWN") && (AgentDraftState.canConfirm(status, d.optJSONArray("missing")?.length() ?: 0) || status == "UNKNOWN")) { Text(if (status == "UNKNOWN") "重试原确认" else "确认并入账") }
    }
    if (dirty.value) Text("请更新预览后，再核对新版本并确认。")
}

private fun agentCardDate(date: MutableState<String>): String = date.value

private fun agentCardSetDate(date: MutableState<String>, s: String) { date.value = s }

// The typed date is read as local time at UTC+8 and stored as an ISO instant.
private fun agentCardOnDateChanged(
    date: MutableState<String>,
    p: MutableState<JSONObject>,
    dirty: MutableState<Boolean>,
    it: String,
) {
    // The raw text is kept even when it does not parse, so the user can keep typing.
    agentCardSetDate(date, it)
    val iso = runCatching {
        // A partial or invalid entry stores an empty occurredAt and clears timeConfirmed; a valid
        // one stores the instant and ticks it, so 08:30 typed at UTC+8 becomes 00:30Z of the same
        // day.
        LocalDateTime.parse(it).atOffset(ZoneOffset.ofHours(8)).toInstant().toString()
    }.getOrNull()
    edit(p, dirty, "occurredAt", iso ?: "")
    edit(p, dirty, "timeConfirmed", iso != null)
}

private fun agentCardSetField(
    fields: JSONObject,
    id: String,
    p: MutableState<JSONObject>,
    dirty: MutableState<Boolean>,
    v: Any?,
) {
    // Copies the fields object captured at composition, sets one id and replaces the whole fields
    // value through edit.
    edit(p, dirty, "fields", JSONObject(fields.toString()).put(id, v))
}

private fun agentCardOnConfirm(
    p: MutableState<JSONObject>,
    amount: MutableState<String>,
    date: MutableState<String>,
    revise: (JSONObject) -> Unit,
    error: MutableState<String>,
) {
    try {
        // Builds the saved proposal: a blank amount stays empty, otherwise Money.parse converts
        // the text; occurredAt is re-read from the date text, so an empty or invalid time fails
        // the save.
        val edited = JSONObject(p.value.toString())
            .put("amount", if (amount.value.isBlank()) "" else Money.parse(amount.value).toString())
            .put("occurredAt", LocalDateTime.parse(agentCardDate(date)).atOffset(ZoneOffset.ofHours(8)).toInstant().toString())
        revise(edited)
    } catch (_: Exception) {
        // Any parse failure stops the save and shows this message; revise is not called.
        error.value = "请检查金额和时间格式"
    }
}

// Confirms a draft. The draft is stored as the pending recovery before the request and cleared
// once the server answers, or when the server rejects it with a 4xx status.
private fun confirmOriginal(
    vm: NsViewModel, book: String, path: String,
    recovery: MutableState<JSONObject?>, alive: MutableState<Boolean>, scope: CoroutineScope,
    busy: MutableState<Boolean>, generating: MutableState<Boolean>, error: MutableState<String>,
    drafts: MutableState<List<JSONObject>>, text: MutableState<String>, requestId: MutableState<String>,
    notice: MutableState<String>, warnings: MutableState<List<String>>, d: JSONObject,
) {
    // Recovery is saved inside op, so it only happens once act has accepted the call; a call made
    // while busy stores nothing.
    act(scope, busy, generating, error, vm, book, alive, drafts, text, requestId, notice, warnings) {
        vm.session.saveAgentRecovery(book, d)
        setRecovery(recovery, d)
        try {
            // The body carries the version and contentHash of the draft as it was shown, tying the
            // confirm to the content the user checked.
            val result = JSONObject(vm.call("$path/${str(d, "id")}/confirm", "POST", JSONObject().put("baseVersion", d.optInt("version")).put("contentHash", str(d, "contentHash")).put("confirmation", "CONFIRM_ENTRY")))
            // The session copy is cleared even after the screen is gone; the on-screen recovery
            // only while alive.
            vm.session.clearAgentRecovery(book)
            if (isAlive(alive)) setRecovery(recovery, null)
            result
        } catch (exception: Exception) {
            // A 4xx answer drops the recovery; other failures keep it so the recovery card can
            // re-send this confirm. The exception is rethrown so act shows its message.
            if (exception is HttpFailure && exception.status in 400..499) {
                vm.session.clearAgentRecovery(book)
                if (isAlive(alive)) setRecovery(recovery, null)
            }
            throw exception
        }
    }
}

/**
 * Wraps the screen's separate states in a new AgentScreenState on each call; its recovery and
 * elapsed are fresh defaults, not the screen's.
 */
private fun act(
    scope: CoroutineScope, busy: MutableState<Boolean>, generating: MutableState<Boolean>, error: MutableState<String>,
    vm: NsViewModel, book: String, alive: MutableState<Boolean>, drafts: MutableState<List<JSONObject>>, text: MutableState<String>,
    requestId: MutableState<String>, notice: MutableState<String>, warnings: MutableState<List<String>>, generation: Boolean = false,
    op: suspend () -> JSONObject,
) = act(vm, AgentScreenState(scope, busy, error, requestId, drafts, text, generating, notice, warnings, alive), book, generation, op)

/**
 * Changes only the on-screen state; confirmOriginal manages the session copy.
 */
private fun setRecovery(recovery: MutableState<JSONObject?>, d: JSONObject?) { recovery.value = d }

private fun getRecovery(recovery: MutableState<JSONObject?>): JSONObject? = recovery.value

private fun isAlive(alive: MutableState<Boolean>): Boolean = alive.value

private fun getText(text: MutableState<String>): String = text.value

private fun setText(text: MutableState<String>, s: String) { text.value = s }

private fun setRequestId(requestId: MutableState<String>, s: String) { requestId.value = s }

private fun isBusy(busy: MutableState<Boolean>): Boolean = busy.value

private fun isGenerating(generating: MutableState<Boolean>): Boolean = generating.value

private fun getMode(mode: MutableState<String>): String = mode.value

private fun setMode(mode: MutableState<String>, s: String) {
    mode.value = s
}

@Composable
private fun ColumnScope.textCard(
    text: MutableState<String>, requestId: MutableState<String>, busy: MutableState<Boolean>,
    generating: MutableState<Boolean>, error: MutableState<String>, scope: CoroutineScope,
    alive: MutableState<Boolean>, vm: NsViewModel, book: String, drafts: MutableState<List<JSONObject>>,
    notice: MutableState<String>, warnings: MutableState<List<String>>, recovery: MutableState<JSONObject?>,
) {
    val description = getText(text)
    // Every edit of the description starts a new request id.
    val onDescriptionChange = remember(text, requestId) {
        { it: String ->
            setText(text, it); setRequestId(requestId, UUID.randomUUID().toString())
        }
    }
    Input("描述这次收支", description, onDescriptionChange, enabled = !isBusy(busy))
    Text("例如：早餐包子鸡蛋共3.5元，午餐烤肉饭15元")
    // Generating is blocked while a confirm outcome is pending, so new drafts cannot be created
    // before the earlier confirm is checked; generation true makes act clear the text and set the
    // notice.
    Button(onClick = {
        act(scope, busy, generating, error, vm, book, alive, drafts, text, requestId, notice, warnings, true) {
            submitBatch(vm, book, requestId, text)
        }
    }, enabled = !isBusy(busy) && getRecovery(recovery) == null && getText(text).isNotBlank()) {
        Text(if (isBusy(busy) && isGenerating(generating)) "正在识别…" else "生成待确认条目")
    }
}

/**
 * Re-sends the stored pending draft through confirmOriginal, using the version and contentHash
 * saved at the first attempt.
 */
private fun confirmPending(
    pending: JSONObject, vm: NsViewModel, book: String, path: String,
    recovery: MutableState<JSONObject?>, alive: MutableState<Boolean>, scope: CoroutineScope,
    busy: MutableState<Boolean>, generating: MutableState<Boolean>, error: MutableState<String>,
    drafts: MutableState<List<JSONObject>>, text: MutableState<String>, requestId: MutableState<String>,
    notice: MutableState<String>, warnings: MutableState<List<String>>,
) {
    confirmOriginal(vm, book, path, recovery, alive, scope, busy, generating, error, drafts, text, requestId, notice, warnings, pending)
}

private fun refreshDrafts(
    scope: CoroutineScope, vm: NsViewModel, path: String, book: String,
    alive: MutableState<Boolean>, drafts: MutableState<List<JSONObject>>, error: MutableState<String>,
) {
    // Not guarded by busy and not run through act; it runs the suspend refreshDrafts overload with
    // the alive flag and error state.
    scope.launch { refreshDrafts(vm, path, book, alive, drafts, error) }
}

private fun confirmRecovery(
    d: JSONObject, vm: NsViewModel, book: String, path: String,
    recovery: MutableState<JSONObject?>, alive: MutableState<Boolean>, scope: CoroutineScope,
    busy: MutableState<Boolean>, generating: MutableState<Boolean>, error: MutableState<String>,
    drafts: MutableState<List<JSONObject>>, text: MutableState<String>, requestId: MutableState<String>,
    notice: MutableState<String>, warnings: MutableState<List<String>>,
) {
    confirmOriginal(vm, book, path, recovery, alive, scope, busy, generating, error, drafts, text, requestId, notice, warnings, d)
}
