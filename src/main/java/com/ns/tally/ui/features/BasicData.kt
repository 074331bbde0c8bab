package com.ns.tally.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.BasicChoice
import com.ns.tally.domain.basicChoices
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.str
import org.json.JSONObject

/** The basic data collections by the path names the server takes, with their labels. */
val basicLabels: Map<String, String> = linkedMapOf("categories" to "分类", "projects" to "项目", "project-groups" to "项目分组", "merchants" to "商家", "ledger-members" to "记账成员")

// basic-data answers the collections under these keys.
private val basicKeys = mapOf("categories" to "categories", "projects" to "projects", "project-groups" to "projectGroups", "merchants" to "merchants", "ledger-members" to "members")

/** The rows of one collection of basic-data; none when the data is not loaded. */
fun basicRows(data: JSONObject?, collection: String): List<JSONObject> = data?.optJSONArray(basicKeys[collection] ?: collection)?.objects().orEmpty()

/** A JSON row as a BasicChoice. */
fun choice(row: JSONObject): BasicChoice = BasicChoice(row.str("id"), row.str("name"), row.str("parentId"), row.optBoolean("enabled", true))

/**
 * (id, label) options of a collection, labelled with their trail; projects sit under their
 * project group. optional puts a leading "未指定".
 */
fun basicOptions(data: JSONObject?, collection: String, selected: String = "", optional: Boolean = false, includeDisabled: Boolean = false): List<Pair<String, String>> {
    val parents = if (collection == "projects") basicRows(data, "project-groups").map(::choice) else emptyList()
    val options = basicChoices(basicRows(data, collection).map(::choice), parents, selected, includeDisabled)
    return if (optional) listOf("" to "未指定") + options else options
}

@JvmName("basicOptionsOf")
fun JSONObject?.basicOptions(collection: String, selected: String = "", optional: Boolean = false, includeDisabled: Boolean = false) =
    basicOptions(this, collection, selected, optional, includeDisabled)

/** Adds (a row without id) or edits a row of a basic data collection. */
@Composable
fun BasicEdit(collection: String, row: JSONObject, basic: JSONObject?, s: NsState, vm: NsViewModel, onDismiss: () -> Unit, onSaved: (String) -> Unit) {
    val saving = remember { mutableStateOf(false) }
    val name = remember { mutableStateOf(row.str("name")) }
    val parent = remember { mutableStateOf(row.str("parentId")) }
    val icon = remember { mutableStateOf(row.str("icon")) }
    val sort = remember { mutableStateOf(row.optInt("sortOrder").toString()) }
    val error = remember { mutableStateOf("") }
    // A category goes under another category of its kind, a project under a project group.
    val parents = when (collection) {
        "categories" -> basicOptions(basic, collection, parent.value).filter { option ->
            option.first != row.str("id") && basicRows(basic, collection).any { it.str("id") == option.first && it.str("kind") == row.str("kind", "EXPENSE") }
        }
        "projects" -> basicOptions(basic, "project-groups", parent.value)
        else -> null
    }
    AlertDialog(
        onDismissRequest = { if (!saving.value) onDismiss() },
        confirmButton = {
            Button({ vm.launch { saveBasicEdit(collection, row, vm, s, onSaved, saving, name, parent, icon, sort, error) } }, enabled = !saving.value && name.value.isNotBlank()) { Text("保存") }
        },
        dismissButton = { TextButton(onDismiss, enabled = !saving.value) { Text("取消") } },
        title = { Text((if (row.has("id")) "编辑" else "新增") + basicLabels[collection].orEmpty()) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Input("名称", name.value, { name.value = it })
                parents?.let { options -> Choice("上级", parent.value, listOf("" to "无") + options, { parent.value = it }) }
                Input("图标", icon.value, { icon.value = it })
                Input("排序", sort.value, { sort.value = it })
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/** Picks a row of a basic data collection, or adds one on the spot. */
@Composable
fun BasicPicker(label: String, collection: String, basic: JSONObject?, value: String, onChange: (String) -> Unit, s: NsState, vm: NsViewModel, enabled: Boolean = true) {
    var adding by remember { mutableStateOf(false) }
    Choice(label, value, basicOptions(basic, collection, value, optional = true), onChange, enabled)
    TextButton({ adding = true }, enabled = enabled && !s.data.cached) { Text("新增$label") }
    if (adding) BasicEdit(collection, JSONObject(), basic, s, vm, { adding = false }) { onChange(it); adding = false }
}
