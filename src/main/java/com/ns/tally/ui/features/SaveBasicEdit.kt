/*
 * Saves a row to a book collection: POST when the row has no id, PATCH with its version as
 * baseVersion otherwise; then refreshes the view model and hands the returned id to onSaved.
 */
package com.ns.tally.ui.features

import androidx.compose.runtime.MutableState
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import org.json.JSONObject

internal suspend fun saveBasicEdit(collection: String, row: JSONObject, vm: NsViewModel, s: NsState, onSaved: (String) -> Unit, saving: MutableState<Boolean>, name: MutableState<String>, parent: MutableState<String>, icon: MutableState<String>, sort: MutableState<String>, error: MutableState<String>) {
    saving.value = true
    try {
        val nm = name.value.trim()
        val max = if (collection == "categories") 40 else 60
        // Names are trimmed and capped at 40 characters for categories and 60 for other
        // collections.
        require(nm.length <= max) { "名称过长" }
        // An empty parent is sent as JSON null; non-numeric sort text makes toInt throw, which
        // ends in the error message.
        val body = JSONObject().put("name", nm).put("parentId", parent.value.ifEmpty { JSONObject.NULL }).put("icon", icon.value).put("sortOrder", sort.value.toInt()).put("kind", row.str("kind", "EXPENSE")).also { if (row.has("id")) it.put("baseVersion", row.optInt("version")) }
        val out = JSONObject(vm.call("/books/${s.book}/$collection${if (row.has("id")) "/" + row.str("id") else ""}", if (row.has("id")) "PATCH" else "POST", body))
        vm.refresh()
        onSaved(out.str("id"))
    } catch (e: Exception) {
        error.value = e.message ?: "保存失败"
    } finally {
        saving.value = false
    }
}
