package com.ns.tally.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ns.tally.data.repo.HttpFailure
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.str
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Confirms a draft. The draft is stored as the pending recovery before the request and cleared
// once the server answers, or when the server rejects it with a 4xx status.
private fun confirmOriginal(
    vm: NsViewModel, book: String, path: String,
    recovery: MutableState<JSONObject?>, alive: MutableState<Boolean>, scope: CoroutineScope,
    busy: MutableState<Boolean>, generating: MutableState<Boolean>, error: MutableState<String>,
    drafts: MutableState<List<JSONObject>>, text: MutableState<String>, requestId: MutableState<String>,
    notice: MutableState<String>, warnings: MutableState<List<String>>, d: JSONObject,
) {
    act(scope, busy, generating, error, vm, book, alive, drafts, text, requestId, notice, warnings) {
        // Saved before the request so the draft stays recoverable if the process dies before the
        // server answers; moving this below the call would lose it.
        vm.session.saveAgentRecovery(book, d)
        setRecovery(recovery, d)
        try {
            // optInt yields 0 when the draft has no "version", so such a draft is sent with
            // baseVersion 0.
            val result = JSONObject(vm.call("$path/${str(d, "id")}/confirm", "POST", JSONObject().put("baseVersion", d.optInt("version")).put("contentHash", str(d, "contentHash")).put("confirmation", "CONFIRM_ENTRY")))
            // The stored recovery is cleared even after the screen is gone; only the screen state
            // waits on isAlive.
            vm.session.clearAgentRecovery(book)
            if (isAlive(alive)) setRecovery(recovery, null)
            result
        } catch (exception: Exception) {
            // A 4xx means the server refused this draft, so keeping it for a retry would not help.
            // Other failures keep the recovery so the same draft can be confirmed again.
            if (exception is HttpFailure && exception.status in 400..499) {
                vm.session.clearAgentRecovery(book)
                if (isAlive(alive)) setRecovery(recovery, null)
            }
            // Rethrown so act still sees the failure after the recovery cleanup.
            throw exception
        }
    }
}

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
    val s36 = getText(text)
    // Every edit of the description starts a new request id.
    val function = remember(text, requestId) {
        { it: String ->
            setText(text, it); setRequestId(requestId, UUID.randomUUID().toString())
        }
    }
    Input("描述这次收支", s36, function, enabled = !isBusy(busy))
    Text("例如：早餐包子鸡蛋共3.5元，午餐烤肉饭15元")
    Button(onClick = {
        act(scope, busy, generating, error, vm, book, alive, drafts, text, requestId, notice, warnings, true) {
            AgentScreenSubmitBody(vm, book, requestId, text)
        }
    }, enabled = !isBusy(busy) && getRecovery(recovery) == null && getText(text).isNotBlank()) {
        // The progress label shows only while generating, not while a confirm holds busy.
        Text(if (isBusy(busy) && isGenerating(generating)) "正在识别…" else "生成待确认条目")
    }
}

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
    // Launched outside act, so reloading does not set busy or disable the inputs.
    scope.launch { loadDrafts(vm, path, book, alive, drafts, error) }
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
