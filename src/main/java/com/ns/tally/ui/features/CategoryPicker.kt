/*
 * Renders a category field whose dialog picks a category of the given kind, either by browsing a
 * two-level tree by parent id or by filtering labels with search text. Rows are the category
 * records of this kind. Options are the id/label pairs from basicOptions, kept only when their id
 * matches one of those rows. The `parent` state drives browsing: the breadcrumb, the listed
 * children, the use-parent button and onCreate all read it, and each change is reported through
 * onBrowse. Picking an entry without children calls onChange and closes the dialog; picking one
 * with children only moves into it.
 */
package com.ns.tally.ui.features

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ns.tally.domain.basicTrail
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.str
import org.json.JSONObject

@Composable
fun CategoryPicker(
    data: JSONObject,
    kind: String,
    value: String,
    onChange: (String) -> Unit,
    enabled: Boolean = true,
    onBrowse: (String) -> Unit = {},
    onCreate: ((String) -> Unit)? = null,
) {
    // Rows of another kind are dropped, so everything below, including `selected`, only sees this
    // kind.
    val rows = basicRows(data, "categories").filter { str(it, "kind") == kind }
    // An option whose id has no row of this kind is removed, so later lookups can expect each
    // option id to match a row.
    val options = basicOptions(data, "categories", value).filter { option -> rows.any { str(it, "id") == option.first } }
    var open by remember { mutableStateOf(false) }
    var search by remember { mutableStateOf("") }
    val selected = rows.firstOrNull { str(it, "id") == value }
    // Keyed on kind and value, so the browse position resets when either changes. A selected row
    // with parentId "p1" starts at "p1". A selected top-level row starts at its own id. With
    // nothing selected it starts at the first row with an empty parentId, and with no such row at
    // "".
    var parent by remember(kind, value) {
        mutableStateOf(
            (selected?.let { item ->
                str(item, "parentId").let { parentId -> if (parentId.isEmpty()) str(item, "id") else parentId }
            } ?: rows.firstOrNull { str(it, "parentId").isEmpty() }?.let { str(it, "id") }).orEmpty()
        )
    }
    // Runs on first composition and on every change of parent, even while the dialog is closed.
    LaunchedEffect(parent) { onBrowse(parent) }
    Column {
        Text("用途分类", style = MaterialTheme.typography.labelMedium)
        // Clearing search on open means the dialog always starts in browse mode.
        OutlinedButton(
            onClick = {
                search = ""
                open = true
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .semantics { contentDescription = "选择用途分类" },
            enabled = enabled,
        ) { Text(options.firstOrNull { it.first == value }?.second ?: "请选择用途分类") }
    }
    if (open) AlertDialog(
        onDismissRequest = { open = false },
        confirmButton = { TextButton(onClick = { open = false }) { Text("关闭") } },
        title = { Text("选择用途分类") },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Input("搜索分类", search, { search = it })
                if (search.isEmpty()) {
                    // The breadcrumb buttons and the first-level choice's current value both come
                    // from this trail for the current parent.
                    val trail = basicTrail(rows.map(::choice), emptyList(), parent)
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // An empty parent lists the top-level rows below, since those are the rows
                        // with an empty parentId.
                        TextButton(onClick = { parent = "" }) { Text("所有大类") }
                        trail.forEach { TextButton(onClick = { parent = it.id }) { Text("› ${it.name}") } }
                    }
                    val parentChoices = rows.filter { item ->
                        str(item, "parentId").isEmpty() && options.any { it.first == str(item, "id") }
                    }
                    // The first trail entry is shown as the selected first-level category, or none
                    // when the trail is empty.
                    Choice("一级分类", trail.firstOrNull()?.id ?: "", parentChoices.map { str(it, "id") to str(it, "name") }, { parent = it })
                    val currentParentName = rows.firstOrNull { str(it, "id") == parent }?.let { str(it, "name") }.orEmpty()
                    // Offered only when the current parent is itself an option, which lets a
                    // category with children be chosen directly.
                    if (options.any { it.first == parent }) TextButton(
                        onClick = {
                            onChange(parent)
                            open = false
                        },
                    ) { Text("使用「$currentParentName」大类") }
                }
                val list = options.filter { option ->
                    if (search.isEmpty()) {
                        // In browse mode an option is listed when its row's parentId equals
                        // parent, and parent "" lists the top-level rows. Search mode ignores the
                        // hierarchy and matches labels case-insensitively.
                        rows.firstOrNull { item -> str(item, "id") == option.first }?.let { str(it, "parentId") } == parent
                    } else option.second.contains(search, ignoreCase = true)
                }
                // hasChild is true when any option's row names this id as its parent. Such entries
                // move into the category instead of selecting it.
                list.forEach { (id, label) ->
                    val hasChild = options.any { candidate ->
                        rows.firstOrNull { item -> str(item, "id") == candidate.first }?.let { str(it, "parentId") } == id
                    }
                    TextButton(onClick = {
                        if (hasChild) parent = id else {
                            onChange(id)
                            open = false
                        }
                    }, Modifier.fillMaxWidth().heightIn(min = 44.dp)) {
                        // A check mark marks the current value and a trailing arrow marks entries
                        // that open children.
                        Text((if (id == value) "✓ $label" else label) + if (hasChild) " ›" else "")
                    }
                }
                // Shown only when onCreate is supplied. The dialog closes first, then the callback
                // receives the current parent id, which is "" at the top level.
                onCreate?.let {
                    TextButton(
                        onClick = {
                            open = false
                            it(parent)
                        },
                        enabled = enabled,
                    ) { Text("新增子分类") }
                }
                // The empty-list hint depends on the mode: browsing suggests using the parent or
                // adding a child, while searching reports no match.
                if (list.isEmpty()) Text(if (search.isEmpty()) "可使用大类，或新增子分类。" else "没有匹配的分类")
            }
        },
    )
}
