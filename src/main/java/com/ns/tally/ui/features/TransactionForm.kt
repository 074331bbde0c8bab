package com.ns.tally.ui.features

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import java.util.UUID
import org.json.JSONObject

@Composable
fun TransactionDetail(
    entry: JSONObject,
    s: NsState,
    vm: NsViewModel,
    onClose: () -> Unit,
    onEdit: () -> Unit,
    onRefund: () -> Unit,
){
    // Stays null until the schema request succeeds; on failure it remains null and error holds the
    // message.
    val schema = remember { mutableStateOf<JSONObject?>(null) }
    val confirm = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    // Created once per dialog and kept across recompositions, so every action from this dialog
    // sees the same id.
    val operation = remember { UUID.randomUUID().toString() }
    val draftId = remember { UUID.randomUUID().toString() }
    // Load the field schema for the version this entry was recorded with
    LaunchedEffect(entry){ try { schema.value = JSONObject(vm.call("/books/${s.book}/fields?version=${entry.optInt("schemaVersion")}")) } catch (e: Exception) { error.value = e.message ?: "历史字段加载失败" } }
    // Dismissing is ignored while an action is still running
    val closeIfIdle = remember(onClose) { { if (!busy.value) onClose() } }
    AlertDialog(onDismissRequest = closeIfIdle, confirmButton = { detailActions(onClose, busy) }, title = { Text("交易详情") }, text = { detailBody(entry, s, vm, operation, draftId, onClose, schema, error, onEdit, onRefund, busy, confirm) })
}

/**
 * Disabled while busy, like closeIfIdle, so no path closes the dialog mid-action.
 */
@Composable
private fun detailActions(onClose: () -> Unit, busy: MutableState<Boolean>) { TextButton(onClose, enabled = busy.value.not()){ Text("关闭") } }
