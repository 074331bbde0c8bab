package com.ns.tally.ui.features

import com.ns.tally.data.repo.objects
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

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

private var AgentScreenState.alive
    get() = stateAlive.value
    set(value) { stateAlive.value = value }

// Only applies the loaded drafts if the screen is still shown for the same book.
private suspend fun reload(vm: NsViewModel, path: String, book: String, s: AgentScreenState) {
    val loaded = objects(JSONArray(vm.call(path)))
    if (s.alive && vm.state.value.book == book) {
        s.drafts = loaded
    }
}

private fun act(
    vm: NsViewModel,
    s: AgentScreenState,
    book: String,
    generation: Boolean,
    op: suspend () -> JSONObject
) {
    // A second action while one is running is dropped, not queued.
    if (s.busy) return
    s.busy = true
    s.generating = generation
    s.error = ""
    s.scope.launch {
        try {
            val result = op()
            // The result is dropped if the screen was closed or the book changed while the call
            // ran.
            if (s.alive && vm.state.value.book == book) {
                // The response is either an object holding a "drafts" array or a single draft.
                val created = if (result.has("drafts")) objects(result.getJSONArray("drafts")) else listOf(result)
                val ids = created.map { it.str("id") }.toSet()
                // Returned drafts go first and replace older entries with the same id.
                s.drafts = created + s.drafts.filterNot { it.str("id") in ids }
                if (generation) {
                    s.text = ""
                    // The input text and request id are replaced only after success, so a failed
                    // generation keeps both for a retry.
                    s.requestId = UUID.randomUUID().toString()
                    s.notice = "已生成 ${created.size} 条待确认条目，请逐条核对后确认入账。"
                    s.warnings = result.optJSONArray("warnings")?.let { array ->
                        List(array.length()) { array.getString(it) }
                    }.orEmpty()
                }
                // Confirmed entries change book data, so the view model reloads.
                if (created.any { it.str("status") == "CONFIRMED" }) vm.refresh()
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still cancels; otherwise it would be
            // caught and shown as an error.
            if (e is CancellationException) throw e
            if (s.alive) s.error = e.message ?: "连接中断，请重试原条目"
        } finally {
            // Once the screen is gone its state is no longer written.
            if (s.alive) {
                s.busy = false
                s.generating = false
            }
        }
    }
}
