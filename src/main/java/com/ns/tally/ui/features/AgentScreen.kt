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
import androidx.compose.material3.OutlinedTextField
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

@Composable
fun AgentScreen(s: NsState, vm: NsViewModel, foreground: Boolean = true) {
    val book = s.book
    val recovery = remember(book) { mutableStateOf(vm.session.agentRecovery(s.book)) }
    val scope = rememberCoroutineScope()
    val path = "/books/$book/agent/drafts"
    val drafts = remember(book) { mutableStateOf<List<JSONObject>>(emptyList()) }
    val text = remember(book) { mutableStateOf("") }
    val busy = remember(book) { mutableStateOf(false) }
    val error = remember(book) { mutableStateOf("") }
    // Kept across failed attempts, so resubmitting the same text after an error reuses the same
    // requestId; it is replaced only after a generate succeeds.
    val requestId = remember(book) { mutableStateOf(UUID.randomUUID().toString()) }
    val generating = remember(book) { mutableStateOf(false) }
    val elapsed = remember(book) { mutableStateOf(0) }
    val notice = remember(book) { mutableStateOf("") }
    val warnings = remember(book) { mutableStateOf<List<String>>(emptyList()) }
    val progressRequester = remember { BringIntoViewRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    // While busy: hide the keyboard, scroll the progress card into view and count the seconds waited.
    LaunchedEffect(busy.value) {
        if (!busy.value) return@LaunchedEffect
        elapsed.value = 0
        keyboard?.hide()
        // Gives the keyboard time to hide and the progress card, which only composes while busy,
        // time to be laid out before it is scrolled to.
        delay(120)
        progressRequester.bringIntoView()
        // Runs until busy changes, which restarts this effect and cancels the loop.
        while (true) {
            delay(1_000)
            elapsed.value += 1
        }
    }
    // Flips to false when the book changes or the screen leaves, so late answers from the old
    // book's coroutines never write into state that is no longer shown.
    val bookSession = remember(book) { mutableStateOf(true) }
    DisposableEffect(book) { onDispose { bookSession.value = false } }

    suspend fun reload() {
        val rows = JSONArray(vm.call(path)).let { arr -> List(arr.length()) { arr.getJSONObject(it) } }
        if (bookSession.value) drafts.value = rows
    }

    // Runs one agent request; the response may carry refreshed drafts, a notice and warnings.
    fun act(generate: Boolean = false, block: suspend () -> String) {
        // Only one request runs at a time, and every action button is disabled while busy.
        if (busy.value) return
        busy.value = true
        generating.value = generate
        error.value = ""
        scope.launch {
            try {
                val raw = block()
                // A blank body counts as an empty object, so actions without a response body still
                // finish normally and clear the notice and warnings.
                val result = if (raw.isBlank()) JSONObject() else JSONObject(raw)
                if (bookSession.value) {
                    // Drafts are replaced only when the response includes an array; otherwise the
                    // current list stays.
                    result.optJSONArray("drafts")?.let { arr -> drafts.value = List(arr.length()) { arr.getJSONObject(it) } }
                    // optString returns "" when the key is absent, so a missing notice clears the
                    // previous one.
                    notice.value = result.optString("notice")
                    warnings.value = result.optJSONArray("warnings")?.let { arr -> List(arr.length()) { arr.optString(it) } }.orEmpty()
                    if (generate) {
                        text.value = ""
                        requestId.value = UUID.randomUUID().toString()
                    }
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so that leaving the screen is not reported as a
                // failure.
                if (e is CancellationException) throw e
                if (bookSession.value) error.value = e.message ?: "操作失败"
            } finally {
                // If the book session has ended, busy is left unchanged, because this state
                // belongs to the discarded book.
                if (bookSession.value) {
                    busy.value = false
                    generating.value = false
                }
            }
        }
    }

    LaunchedEffect(book) {
        try {
            reload()
        } catch (e: Exception) {
            error.value = e.message ?: "读取失败"
        }
    }
    Column(Modifier.fillMaxSize().imePadding().verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Heading("说一笔，核对后再记。", "待确认条目保留30分钟，确认前不入账。解析方式以条目标识为准。")
        val mode = remember { mutableStateOf("正在读取解析方式…") }
        // Polls the parser capabilities every 5 seconds while the screen is in the foreground.
        LaunchedEffect(book, foreground) {
            if (!foreground) return@LaunchedEffect
            while (true) {
                try {
                    val caps = JSONObject(vm.call("/agent/capabilities"))
                    if (bookSession.value) mode.value =
                        if (caps.str("mode") == "rules") "本地规则解析 · 未连接大模型" else "模型解析 · " + caps.str("connectionName", "默认连接") + " / " + caps.str("model")
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    if (bookSession.value) mode.value = "模型状态同步暂不可用，联网后自动重试"
                }
                // Waits after every attempt, whether it succeeded or failed; a change of book or
                // foreground restarts the loop, and it stops when not in the foreground.
                delay(5_000)
            }
        }
        Text(mode.value)
        OutlinedButton({ vm.page(6) }, enabled = !busy.value) { Text("去连接模型") }
        NsCard {
            OutlinedTextField(text.value, { text.value = it; error.value = "" }, Modifier.fillMaxWidth(), enabled = !busy.value)
            Button({
                // The trimmed text is captured at click time, so later edits do not change what is
                // sent.
                val value = text.value.trim()
                act(true) {
                    vm.call("/books/$book/agent/drafts", "POST", JSONObject().put("requestId", requestId.value).put("text", value).toString())
                }
            }, Modifier.fillMaxWidth(), enabled = !busy.value && text.value.isNotBlank()) { Text("生成待确认条目") }
        }
        if (busy.value) NsCard(Modifier.bringIntoViewRequester(progressRequester)) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CircularProgressIndicator(Modifier.size(22.dp))
                Text(if (generating.value) "正在识别收支并生成待确认条目" else "正在处理当前条目")
            }
            Text("已等待 ${elapsed.value} 秒 · " + (if (elapsed.value >= 30) "耗时较长，请勿重复提交；不会自动入账。" else "等待服务返回；不会自动入账。"))
        }
        if (notice.value.isNotEmpty()) Text(notice.value, color = MaterialTheme.colorScheme.primary)
        warnings.value.forEach { label -> Text(label, style = MaterialTheme.typography.bodySmall) }
        recovery.value?.let { pending ->
            NsCard {
                Text("上次确认结果待核对")
                Text("先查询原操作，避免重新生成导致重复记账。")
                Button({
                    act {
                        // Recovery is cleared only after the query returns; on failure it stays,
                        // and the error line asks the user to check the original entry.
                        val result = vm.call("$path/${pending.str("id")}")
                        recovery.value = null
                        result
                    }
                }, enabled = !busy.value) { Text("查询原操作") }
            }
        }
        if (error.value.isNotEmpty()) Text(error.value + if (recovery.value != null) "；确认结果不明，请查询原条目，勿重复入账。" else "", color = MaterialTheme.colorScheme.error)
        TextButton({
            scope.launch {
                try {
                    reload()
                } catch (e: Exception) {
                    error.value = e.message ?: "读取失败"
                }
            }
        }, enabled = !busy.value) { Text("刷新") }
        drafts.value.forEach { item ->
            key(item.str("id"), item.optInt("version"), item.str("status")) {
                AgentCard(item, s, busy.value, { patch ->
                    act { vm.call("$path/${item.str("id")}", "PATCH", patch.toString()) }
                }, {
                    // Kept until the server answers, so an uncertain outcome can be checked later.
                    recovery.value = item
                    act {
                        val result = vm.call("$path/${item.str("id")}/confirm", "POST", "{}")
                        // Cleared only when confirm returns. A failure keeps the pending item so
                        // it can be queried instead of confirmed again.
                        recovery.value = null
                        result
                    }
                }, {
                    act { vm.call("$path/${item.str("id")}", "DELETE") }
                })
            }
        }
        Spacer(Modifier.height(36.dp))
    }
}
