/*
 * Reloads the draft list and turns a failure into an error message instead of throwing.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsViewModel
import org.json.JSONObject

// 刷新草稿箱。
suspend fun refreshDrafts(vm: NsViewModel, path: String, book: String, alive: MutableState<Boolean>, drafts: MutableState<List<JSONObject>>, error: MutableState<String>) {
    // An exception without a message falls back to a fixed failure text.
    try { reload(vm, path, book, alive, drafts) } catch (e: Exception) { error.value = e.message ?: "刷新失败" }
}
