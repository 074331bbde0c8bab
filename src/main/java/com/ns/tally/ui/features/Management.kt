package com.ns.tally.ui.features

import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.accountKindLabels
import com.ns.tally.ui.components.str

/**
 * item defaults to null, and kind is any string, unchecked here.
 */
data class Management(val kind: String, val item: JSONObject? = null)

/*
 * Shows a dialog that creates a book, account or category, or renames one, depending on
 * target.kind. Fields are held in remembered state. On save, a JSON body is built, sent through
 * vm.call to a path chosen by kind, and the view model is reloaded before the dialog closes. The
 * busy flag blocks repeat saves and dismissal while a request is running.
 */
@Composable
fun ManagementDialog(target: Management, s: NsState, vm: NsViewModel, onClose: () -> Unit) {
    // For rename kinds this starts from the item's current name; with no item it starts empty,
    // which keeps Save disabled until text is typed.
    var name by remember { mutableStateOf(target.item?.let { str(it, "name") }.orEmpty()) }
    // The default kind matches the first choice the user would expect for each target: BANK for
    // accounts, EXPENSE for categories. It is ignored for books and renames.
    var kind by remember { mutableStateOf(if (target.kind == "account") "BANK" else "EXPENSE") }
    var opening by remember { mutableStateOf("0") }
    var parent by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Any kind beginning with "rename" sends PATCH with only the name, hides the type picker and
    // uses the rename title.
    val rename = target.kind.startsWith("rename")
    val title = if (rename) "修改名称" else when (target.kind) { "book" -> "新建账本"; "account" -> "添加账户"; else -> "新增分类" }
    AlertDialog(
        onDismissRequest = { if (!busy) onClose() },
        confirmButton = {
            Button(enabled = !busy && name.isNotBlank(), onClick = {
                vm.launch {
                    // busy is set inside the launched block, so the button and dismiss stay locked
                    // until the finally clause clears it, whether the call succeeds or throws.
                    busy = true
                    try {
                        val book = s.book
                        val body = JSONObject().put("name", name)
                        // For example, kind "account" in book b1 posts to /books/b1/accounts with
                        // name, kind and the parsed opening balance. Any kind not listed,
                        // including a category rename, falls to the categories path and needs
                        // target.item.
                        val path = when (target.kind) {
                            "book" -> "/books"
                            "account" -> { body.put("kind", kind).put("openingBalance", Money.parse(opening)); "/books/$book/accounts" }
                            "category" -> { body.put("kind", kind); if (parent.isNotEmpty()) body.put("parentId", parent); "/books/$book/categories" }
                            "rename-book" -> "/books/$book"
                            "rename-account" -> "/books/$book/accounts/${str(target.item!!, "id")}"
                            else -> "/books/$book/categories/${str(target.item!!, "id")}"
                        }
                        val saved = JSONObject(vm.call(path, if (rename) "PATCH" else "POST", body))
                        // Book changes reload the book list using the id read from the response,
                        // with s.book passed as str's third argument. Other changes only refresh
                        // the current data.
                        if (target.kind == "book" || target.kind == "rename-book") vm.loadBooks(str(saved, "id", s.book))
                        else vm.refresh()
                        onClose()
                    } catch (e: Exception) { error = e.message ?: "保存失败" } finally { busy = false }
                }
            }) { Text(if (busy) "保存中…" else "保存") }
        },
        dismissButton = { TextButton(onClick = onClose, enabled = !busy) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Input("名称", name, { name = it })
                if (!rename && target.kind != "book") {
                    // Changing kind clears parent, because the parent list below is filtered by
                    // kind and the old choice may not be in it.
                    Choice(
                        "类型", kind,
                        if (target.kind == "account") accountKindLabels.toList() else listOf("EXPENSE" to "支出", "INCOME" to "收入"),
                        { kind = it; parent = "" }
                    )
                }
                if (target.kind == "account") {
                    Input("期初余额（元）", opening, { opening = it })
                    Text("信用卡及负债欠款填负数，例如 -100；投资账户仅记录资产金额。")
                }
                if (target.kind == "category") {
                    // Only enabled top-level categories of the selected kind are offered as
                    // parents, so this dialog can build at most two levels.
                    val parents = s.data.json?.getJSONArray("categories")?.objects()
                        ?.filter { str(it, "parentId").isEmpty() && str(it, "kind") == kind && it.optBoolean("enabled") }
                        ?.map { str(it, "id") to str(it, "name") }
                        ?: emptyList()
                    // The empty id stands for a top-level category, and it is not sent as
                    // parentId.
                    Choice("上级分类", parent, listOf("" to "一级分类") + parents, { parent = it })
                }
                // Shows the exception message from the last failed save, or the fallback text when
                // that message is null.
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)
            }
        }
    )
}
