package com.ns.tally.ui.features

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.nsIce
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

@Composable
fun TransactionForm(
    target: FormTarget,
    s: NsState,
    vm: NsViewModel,
    onClose: () -> Unit
) {
    val initial = remember { target.draft?.let { JSONObject(it.body) } ?: (target.entry ?: JSONObject()) }
    val id = remember { target.draft?.id ?: UUID.randomUUID().toString() }
    // A saved entry or draft keeps its operationId across edits; only a fresh form gets a new one.
    val operation = remember { initial.str("operationId").ifEmpty { UUID.randomUUID().toString() } }

    // A refund target always opens as REFUND, whatever kind initial holds.
    val kind = remember { mutableStateOf(if (target.refund != null) "REFUND" else initial.str("kind", "EXPENSE")) }
    val amount = remember { mutableStateOf(initial.str("amount").let { if (it.isEmpty()) "" else Money.yuan(it) }) }
    val accounts = s.data.json?.getJSONArray("accounts")?.objects() ?: emptyList()
    val categories = s.data.json?.getJSONArray("categories")?.objects() ?: emptyList()
    val account = remember { mutableStateOf(initial.str("accountId").ifEmpty { accounts.firstOrNull { it.optBoolean("enabled") }?.str("id").orEmpty() }) }
    val toAccount = remember { mutableStateOf(initial.str("toAccountId")) }
    val category = remember {
        mutableStateOf(initial.str("categoryId").ifEmpty {
            // Computed once: the first basic-data option whose category has the kind set at first
            // composition.
            basicOptions(s.data.json?.optJSONObject("basic-data"), "categories")
                .firstOrNull { option -> categories.any { it.str("id") == option.first && it.str("kind") == kind.value } }
                ?.first.orEmpty()
        })
    }
    // A refund takes project, merchant and member from the refunded entry instead of the draft.
    val source = target.refund ?: initial
    val project = remember { mutableStateOf(source.str("projectId")) }
    val merchant = remember { mutableStateOf(source.str("merchantId")) }
    val member = remember { mutableStateOf(source.str("memberId")) }

    val basic = s.data.json?.optJSONObject("basic-data")
    val categoryParent = remember { mutableStateOf("") }
    val addCategory = remember { mutableStateOf(false) }
    val memo = remember { mutableStateOf(initial.str("memo")) }
    val date = remember {
        mutableStateOf(
            runCatching {
                // A missing or unparsable occurredAt falls back to now. Seconds and nanos are cut
                // so the text stays at minute precision.
                java.time.Instant.parse(initial.getString("occurredAt")).atZone(java.time.ZoneId.systemDefault()).toLocalDateTime().withSecond(0).withNano(0).toString()
            }.getOrElse { java.time.LocalDateTime.now().withSecond(0).withNano(0).toString() }
        )
    }
    // Copied through a string so edits to the field values never change initial.
    val values = remember { mutableStateOf(JSONObject(initial.optJSONObject("fields")?.toString() ?: "{}")) }
    val schema = remember { mutableStateOf(s.data.json?.getJSONObject("fields") ?: JSONObject().put("version", 1).put("fields", JSONArray())) }
    // New forms use the current schema; a saved entry or draft waits for the schema version it was
    // written with before it counts as ready.
    val schemaReady = remember { mutableStateOf(target.entry == null && target.draft == null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val unknown = remember { mutableStateOf(target.draft?.unknown ?: false) }
    val isDelete = target.draft?.method == "DELETE"

    LaunchedEffect(Unit) {
        if (!schemaReady.value) {
            try {
                // Without a stored schemaVersion, the version of the currently loaded schema is
                // requested. On failure the form stays not ready and shows the error.
                val body = vm.call("/books/${s.book}/fields?version=${initial.optInt("schemaVersion", schema.value.optInt("version"))}")
                schema.value = JSONObject(body)
                schemaReady.value = true
            } catch (e: Exception) {
                error.value = e.message ?: "历史字段尚未加载"
            }
        }
    }

    // Recomputed on each composition, so changing kind swaps the visible fields.
    val fields = schema.value.getJSONArray("fields").objects()
        .filter { field -> field.optBoolean("enabled") && (0 until field.getJSONArray("kinds").length()).any { field.getJSONArray("kinds").getString(it) == kind.value } }

    if (addCategory.value) {
        BasicEdit(
            "categories",
            JSONObject().put("kind", kind.value).put("parentId", categoryParent.value),
            basic,
            s,
            vm,
            { addCategory.value = false },
        ) {
            category.value = it
            addCategory.value = false
        }
    }

    Dialog(
        onDismissRequest = { dismissDialog(onClose, busy) },
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // Dark system bar icons on the dialog's own window
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.let { window ->
                val ctrl = WindowCompat.getInsetsController(window, view)
                // Light appearance means dark icons, which stay visible on the nsIce background.
                ctrl.isAppearanceLightStatusBars = true
                ctrl.isAppearanceLightNavigationBars = true
            }
        }
        Surface(modifier = Modifier.fillMaxSize(), color = nsIce) {
            TransactionFormContent(
                isDelete, target, basic, categories, accounts, s, vm, fields, onClose, busy,
                kind, unknown, values, category, amount, account, toAccount, categoryParent,
                addCategory, date, project, merchant, member, memo, schemaReady, initial, error, id, operation, schema
            )
        }
    }
}
