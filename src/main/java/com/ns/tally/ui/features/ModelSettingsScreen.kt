/*
 * Shows and edits the account's model connections, read as JSON from /agent/connections, and
 * switches between a chosen connection and local rules. All screen state lives in remembered
 * MutableState holders; the delegated vars read them, and the holders themselves are passed to the
 * action helpers so both write the same state. User actions go through run, which allows one at a
 * time and brackets each with beginMutation/endMutation on the shared ModelRefreshGate that the
 * polling loop also consults. A non-null form switches the screen from the list to the editor;
 * dirty blocks test, list and enable until saved, and stale blocks saving.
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.MODEL_ACCOUNT_SYNC_MS
import com.ns.tally.domain.ModelConnectionForm
import com.ns.tally.domain.ModelRefreshGate
import com.ns.tally.domain.modelEditorStale
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Heading
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.str
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Pairs of the protocol value stored in the form with its display label, fed to the protocol
 * Choice.
 */
private val protocols = listOf(
    "openai-chat" to "OpenAI 兼容 / 中转站",
    "openai-responses" to "OpenAI Responses",
    "anthropic" to "Claude 原生 Messages",
    "gemini" to "Gemini 原生"
)

/**
 * foreground starts and stops the polling loop: a change of value restarts the LaunchedEffect, and
 * false leaves it idle.
 */
@Composable
fun ModelSettingsScreen(s: NsState, vm: NsViewModel, foreground: Boolean = true) {
    val scope = rememberCoroutineScope()
    // Each value is kept both as its holder, which the helpers receive, and as a delegated var for
    // reading in this function.
    val settingsState = remember { mutableStateOf<JSONObject?>(null) }
    var settings by settingsState
    val formState = remember { mutableStateOf<ModelConnectionForm?>(null) }
    var form by formState
    val idState = remember { mutableStateOf<String?>(null) }
    var id by idState
    var busy by remember { mutableStateOf(false) }
    val dirtyState = remember { mutableStateOf(false) }
    var dirty by dirtyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    val modelsState = remember { mutableStateOf<List<String>>(emptyList()) }
    var models by modelsState
    val deleteIdState = remember { mutableStateOf<String?>(null) }
    var deleteId by deleteIdState
    // One gate per screen instance, shared by the polling loop and every run call.
    val gate = remember { ModelRefreshGate() }
    val syncedAtState = remember { mutableStateOf("") }
    var syncedAt by syncedAtState
    val syncErrorState = remember { mutableStateOf("") }
    var syncError by syncErrorState
    // Checked after every suspension before state is written, so a late reply does not touch state
    // once this flag is false.
    val aliveState = remember { mutableStateOf(true) }
    var alive by aliveState

    // Keyed on Unit, so it is set up once when the screen enters composition and disposed when it
    // leaves.
    DisposableEffect(Unit) { ModelRefreshDisposable(gate, aliveState) }

    // Poll the account's connection settings every 5 seconds while in the foreground.
    LaunchedEffect(foreground) {
        // Returning leaves the effect idle until foreground turns true again and the effect
        // restarts.
        if (!foreground) return@LaunchedEffect
        while (true) {
            // The ticket is taken before the request and checked again after the reply, so a reply
            // can still be dropped if the gate stops accepting that ticket while the call is in
            // flight.
            val ticket = gate.ticket()
            if (gate.accepts(ticket)) {
                try {
                    val result = JSONObject(vm.call("/agent/connections"))
                    if (alive && gate.accepts(ticket)) {
                        settings = result
                        syncedAt = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date())
                        syncError = ""
                    }
                } catch (e: Exception) {
                    // Rethrown so that leaving the foreground or disposal ends the loop instead of
                    // being shown as a sync error.
                    if (e is CancellationException) throw e
                    if (alive && gate.accepts(ticket)) {
                        syncError = e.message ?: "读取配置失败"
                    }
                }
            }
            // Runs even when the gate rejects the ticket, so a skipped round waits a full interval
            // before the next try.
            delay(MODEL_ACCOUNT_SYNC_MS)
        }
    }
    // A null c opens a blank form for a new connection with id null. Any other c loads that
    // connection; either way the model list and messages are reset.
    fun edit(c: JSONObject? = null) { id = c?.str("id"); form = connectionForm(c); dirty = false; models = emptyList(); error = ""; message = "" }
    // Every field change goes through here, which marks the form dirty and disables test, list and
    // enable.
    fun patch(f: ModelConnectionForm) { form = f; dirty = true }
    // A second call while busy is ignored. Errors other than cancellation go to error, and
    // endMutation always runs in finally, while busy is cleared only if the screen is still alive.
    fun run(work: suspend () -> Unit) { if (busy) return; gate.beginMutation(); busy = true; error = ""; message = ""; scope.launch { try { work() } catch (e: Exception) { if (e is CancellationException) throw e; if (alive) error = e.message ?: "操作失败" } finally { gate.endMutation(); if (alive) busy = false } } }
    // Same steps as the top-level reload, but on this composition's state directly.
    suspend fun reload() { val result = JSONObject(vm.call("/agent/connections")); if (alive) { settings = result; syncedAt = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date()); syncError = "" } }
    // Same steps as the top-level select; the message is set only after the reload succeeds.
    suspend fun select(connection: String?) { vm.call("/agent/model-selection", "PUT", JSONObject().put("mode", if (connection == null) "rules" else "model").apply { if (connection != null) put("connectionId", connection) }); reload(); if (alive) message = if (connection == null) "已切回本地规则" else "已启用连接；仅保存选择，不代表接口可用，请先测试连接。" }

    // Recomputed on every recomposition from the latest settings, so a poll result updates the
    // list, active marker and staleness together.
    val connections = settings?.optJSONArray("connections")?.objects().orEmpty()
    val active = settings?.str("activeConnectionId")
    // Null when no connection has the active id, which the status card shows as the server default
    // connection.
    val current = connections.firstOrNull { it.str("id") == active }
    // The server's current copy of the connection being edited; null for a new form or one deleted
    // elsewhere.
    val remote = connections.firstOrNull { it.str("id") == id }
    // Only an open form can be stale. The editor then warns, and the remote value being null
    // decides between the deleted and modified texts.
    val stale = form != null && modelEditorStale(id, form?.version, remote?.optInt("version"))
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        TextButton(onClick = { vm.page(5) }, enabled = !busy) { Text("返回") }
        Heading("模型设置", "同一账号、同一服务器，两端在线约5秒自动同步。")
        AgentProtectionSection(vm, foreground)
        Text(if (syncedAt.isEmpty()) "正在同步账号配置…" else "账号配置已同步 · $syncedAt", style = MaterialTheme.typography.bodySmall)
        OutlinedButton({ run { reloadSyncedAccount(vm, aliveState, settingsState, syncedAtState, syncErrorState, messageState) } }, enabled = !busy) { Text("刷新连接") }
        if (syncError.isNotEmpty()) Text("同步暂不可用：$syncError。保留当前输入，联网后自动重试。", color = MaterialTheme.colorScheme.error)
        NsCard {
            // Status text: loading before the first read, local rules when mode is rules,
            // otherwise the active connection's name and model.
            Text(when { settings == null -> "正在读取配置…"; settings?.str("mode") == "rules" -> "当前使用本地规则"; else -> current?.let { "${it.str("name")} · ${it.str("model")}" } ?: "当前使用服务器默认连接" })
            Text("更换连接不改变已有待确认条目。")
            OutlinedButton({ run { selectWithoutId(vm, aliveState, settingsState, syncedAtState, syncErrorState, messageState) } }, enabled = !busy && settings != null) { Text("使用本地规则") }
        }
        if (error.isNotEmpty()) {
            Text(error, color = MaterialTheme.colorScheme.error)
            TextButton({ run { reloadSettings(vm, aliveState, settingsState, syncedAtState, syncErrorState) } }, enabled = !busy) { Text("重试") }
        }
        if (message.isNotEmpty()) Text(message, color = MaterialTheme.colorScheme.primary)
        // optBoolean gives false when the key is absent, so the notice also shows if settings lack
        // masterKeyReady. Before the first read the safe call yields null and nothing shows.
        if (settings?.optBoolean("masterKeyReady") == false) Text("服务器尚未配置加密主密钥，暂不能保存 API Key。请按部署说明设置 AGENT_CONFIG_MASTER_KEY。")
        if (form == null) {
            Button({ edit() }, enabled = !busy && settings != null) { Text("新增连接") }
            if (connections.isEmpty()) Text("还没有连接，新增一套配置即可开始。")
            // Enable is disabled on the active connection. Delete only records the id, which opens
            // the confirmation dialog below.
            connections.forEach { c -> NsCard { Text(c.str("name")); Text(c.str("model")); if (c.str("id") == active) Text("使用中", color = MaterialTheme.colorScheme.primary); Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) { OutlinedButton({ edit(c) }, enabled = !busy) { Text("编辑") }; Button({ run { selectFromJson(c, vm, aliveState, settingsState, syncedAtState, syncErrorState, messageState) } }, enabled = !busy && c.str("id") != active) { Text("启用") }; TextButton({ deleteId = c.str("id") }, enabled = !busy) { Text("删除") } } } }
        } else {
            // Non-null in this branch. The field lambdas copy from this snapshot f, so each change
            // builds on the form as of this composition.
            val f = form!!
            NsCard {
                Heading(if (id == null) "新增连接" else "编辑连接", if (dirty) "有未保存修改" else if (id == null) "手动配置" else "已保存，密钥留空保留原值")
                if (stale) {
                    Text(if (remote == null) "此连接已在其他设备删除，本地输入已保留。" else "此连接已在其他设备修改，本地输入已保留。", color = MaterialTheme.colorScheme.error)
                    // With a remote copy the form is reloaded from it, dropping local edits. If
                    // the connection was deleted the editor is closed instead.
                    TextButton({ if (remote != null) edit(remote) else { form = null; id = null; dirty = false; models = emptyList() } }, enabled = !busy) { Text("使用远端版本") }
                }
                Input("连接名称", f.name, { patch(f.copy(name = it)) }, enabled = !busy)
                Choice("接口协议", f.protocol, protocols, { patch(f.copy(protocol = it)) }, enabled = !busy)
                Input("API 基础地址", f.baseUrl, { patch(f.copy(baseUrl = it)) }, enabled = !busy)
                Text("变更地址或协议须重新填写 API Key，或明确清除旧密钥；中转站按其文档填写。")
                // Both OpenAI protocols fall into the else branch and get the same OpenAI address.
                TextButton({ patch(f.copy(baseUrl = when (f.protocol) { "anthropic" -> "https://api.anthropic.com/v1"; "gemini" -> "https://generativelanguage.googleapis.com/v1beta"; else -> "https://api.openai.com/v1" })) }, enabled = !busy) { Text("官方地址") }
                Text("实际请求端点：${f.endpoint()}", style = MaterialTheme.typography.bodySmall)
                Input("模型 ID（可手填）", f.model, { patch(f.copy(model = it)) }, enabled = !busy)
                // The list appears only after models have been loaded for this saved connection,
                // and edit clears it again.
                if (models.isNotEmpty()) Choice("从读取的列表选择", f.model, models.map { it to it }, { patch(f.copy(model = it)) }, enabled = !busy)
                // Disabled while clear is checked; ticking clear also empties the typed key, so
                // the two never combine.
                OutlinedTextField(value = f.apiKey, onValueChange = { patch(f.copy(apiKey = it)) }, modifier = Modifier.fillMaxWidth(), enabled = !busy && !f.clearApiKey, label = { Text("API Key") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
                // Only an existing connection has a stored key to clear.
                if (id != null) Row(verticalAlignment = Alignment.Top) { Checkbox(f.clearApiKey, { patch(f.copy(apiKey = "", clearApiKey = it)) }, enabled = !busy); Text("清除已有密钥", Modifier.padding(top = 12.dp)) }
                Input("请求超时（5–120秒）", f.timeout, { patch(f.copy(timeout = it)) }, enabled = !busy)
                // Shown only for openai-chat, but the chosen value stays in the form for other
                // protocols.
                if (f.protocol == "openai-chat") Choice("输出预算参数", f.tokenParameter, listOf("max_tokens" to "max_tokens（兼容接口常用）", "max_completion_tokens" to "max_completion_tokens"), { patch(f.copy(tokenParameter = it)) }, enabled = !busy)
                Row(verticalAlignment = Alignment.Top) { Checkbox(f.jsonMode, { patch(f.copy(jsonMode = it)) }, enabled = !busy); Text("请求 JSON 输出约束（不支持可关闭）", Modifier.padding(top = 12.dp)) }
                Row(verticalAlignment = Alignment.Top) { Checkbox(f.allowPrivateNetwork, { patch(f.copy(allowPrivateNetwork = it)) }, enabled = !busy); Text("允许此连接访问本地 / 私有局域网模型", Modifier.padding(top = 12.dp)) }
                Text("生成建议会发送记账描述及必要的账户、分类和字段资料；不会发送历史流水、余额或登录凭据。公网须 HTTPS。", style = MaterialTheme.typography.bodySmall)
                // POST creates and PATCH updates. edit reloads the form from the server reply, which
                // clears dirty and sets the new version; the message is set after it.
                Button({ run { saveModelForm(vm, f, idState, aliveState, formState, dirtyState, modelsState, errorState, messageState, settingsState, syncedAtState, syncErrorState) } }, enabled = !busy && !stale) { Text(if (busy) "处理中…" else "保存配置") }
                // Discards the form without saving; the server copy is unchanged.
                OutlinedButton({ form = null; id = null; dirty = false; models = emptyList() }, enabled = !busy) { Text("取消") }
                Text("先保存配置，再测试或读取列表。测试会发送一条简单请求，可能产生少量费用，不创建账目。", style = MaterialTheme.typography.bodySmall)
                // These three need a saved, unmodified, non-stale connection with an id. Each
                // action object is built and then invoked inside run.
                OutlinedButton({ run { LoadModelsAction(vm, idState, aliveState, modelsState, messageState)() } }, enabled = !busy && !dirty && !stale && id != null) { Text("读取列表") }
                OutlinedButton({ run { TestConnectionAction(vm, idState, aliveState, messageState)() } }, enabled = !busy && !dirty && !stale && id != null) { Text("测试连接") }
                Button({ run { SelectConnectionAction(idState, vm, aliveState, settingsState, syncedAtState, syncErrorState, messageState)() } }, enabled = !busy && !dirty && !stale && id != null) { Text("启用此连接") }
            }
        }
        Spacer(Modifier.height(36.dp))
    }
    // target is captured, so the confirm action deletes the id shown when the dialog opened.
    // Dismissal is blocked while busy, so the dialog stays up during the delete.
    deleteId?.let { target ->
        AlertDialog(
            onDismissRequest = { if (!busy) deleteId = null },
            confirmButton = { TextButton({ run { DeleteConnectionAction(vm, target, aliveState, deleteIdState, settingsState, syncedAtState, syncErrorState)() } }, enabled = !busy) { Text("确认删除") } },
            dismissButton = { TextButton({ deleteId = null }, enabled = !busy) { Text("取消") } },
            title = { Text("删除连接") },
            text = { Text("确定删除此连接？") }
        )
    }
}

// A null connection gives a blank form. For an existing one, timeout defaults to 30 and
// tokenParameter to max_tokens, and version is kept for stale detection.
private fun connectionForm(c: JSONObject?) = if (c == null) ModelConnectionForm() else ModelConnectionForm(c.str("name"), c.str("protocol"), c.str("baseUrl"), c.str("model"), timeout = c.optInt("timeoutSeconds", 30).toString(), jsonMode = c.optBoolean("jsonMode"), allowPrivateNetwork = c.optBoolean("allowPrivateNetwork"), tokenParameter = c.str("tokenParameter", "max_tokens"), version = c.optInt("version"))

// What the screen's own reload, select and edit do, on state passed in by the actions.
internal suspend fun reload(vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>) {
    // A failed call throws before any state is written, leaving the previous settings in place.
    val result = JSONObject(vm.call("/agent/connections"))
    // The sync time uses a 24-hour HH:mm:ss format, and writing it also clears any earlier sync
    // error.
    if (alive.value) { settings.value = result; syncedAt.value = SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(Date()); syncError.value = "" }
}

/**
 * A null connection sends mode rules with no connectionId, and "abc" sends mode model with
 * connectionId abc. The reload afterwards takes the active id from the server rather than setting
 * it locally. If the PUT throws, the reload and message are skipped and the exception reaches the
 * caller.
 */
internal suspend fun select(vm: NsViewModel, alive: MutableState<Boolean>, settings: MutableState<JSONObject?>, syncedAt: MutableState<String>, syncError: MutableState<String>, message: MutableState<in String>, connection: String?) {
    vm.call("/agent/model-selection", "PUT", JSONObject().put("mode", if (connection == null) "rules" else "model").apply { if (connection != null) put("connectionId", connection) })
    reload(vm, alive, settings, syncedAt, syncError)
    if (alive.value) message.value = if (connection == null) "已切回本地规则" else "已启用连接；仅保存选择，不代表接口可用，请先测试连接。"
}

/**
 * The in-projections let holders typed MutableState<ModelConnectionForm?> and MutableState<String>
 * be passed here.
 */
internal fun edit(id: MutableState<String?>, form: MutableState<in ModelConnectionForm>, dirty: MutableState<Boolean>, models: MutableState<List<String>>, error: MutableState<String>, message: MutableState<in String>, c: JSONObject?) {
    id.value = c?.str("id"); form.value = connectionForm(c); dirty.value = false; models.value = emptyList(); error.value = ""; message.value = ""
}
