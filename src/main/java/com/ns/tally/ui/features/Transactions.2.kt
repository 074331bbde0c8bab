package com.ns.tally.ui.features

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ns.tally.data.local.Draft
import com.ns.tally.data.repo.objects
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.NsMuted

import org.json.JSONObject

@Composable
fun TransactionsScreen(s: NsState, vm: NsViewModel, hidden: Boolean, onDetail: (JSONObject) -> Unit, onDraft: (Draft) -> Unit) {
    // Only the four dimension keys are taken from the saved ledger filters. Every filter here is
    // keyed on s.book, so switching books reloads that book's saved filters.
    var dims by remember(s.book) { mutableStateOf(s.ledgerFilters.filterKeys { it == "projectId" || it == "projectGroupId" || it == "merchantId" || it == "memberId" }) }
    val initial = s.data.json?.getJSONObject("transactions")
    // Rows and cursor go back to the state's first page whenever the book, month or loaded data
    // change. The filters are kept across month changes.
    var rows by remember(s.book, s.month, s.data.json) { mutableStateOf(initial?.getJSONArray("items")?.objects().orEmpty()) }
    var cursor by remember(s.book, s.month, s.data.json) { mutableStateOf(initial?.str("nextCursor") ?: "") }
    var text by remember(s.book) { mutableStateOf(s.ledgerFilters["search"].orEmpty()) }
    var type by remember(s.book) { mutableStateOf(s.ledgerFilters["kind"] ?: if (s.categoryExact) "EXPENSE" else "") }
    var accountId by remember(s.book) { mutableStateOf(s.ledgerFilters["accountId"].orEmpty()) }
    var category by remember(s.book) { mutableStateOf(s.categoryFilter) }
    var minAmount by remember(s.book) { mutableStateOf(s.ledgerFilters["minAmountText"].orEmpty()) }
    var maxAmount by remember(s.book) { mutableStateOf(s.ledgerFilters["maxAmountText"].orEmpty()) }
    var fieldId by remember(s.book) { mutableStateOf(s.ledgerFilters["fieldId"].orEmpty()) }
    var fieldValue by remember(s.book) { mutableStateOf(s.ledgerFilters["fieldValue"].orEmpty()) }
    var showFilters by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var categoryExact by remember(s.book) { mutableStateOf(s.categoryExact) }

    // Fetches a page of transactions for the current filters; append keeps the rows already shown.
    fun load(append: Boolean = false) {
        // Set before launching so Apply and Load more stay disabled while the request runs. The
        // finally block clears it even when the request throws.
        loading = true
        vm.launch {
            try {
                val page = vm.repo.transactions(
                    s.book,
                    s.month,
                    dims + mapOf(
                        "search" to text,
                        "kind" to type,
                        "accountId" to accountId,
                        "categoryId" to category,
                        "minAmountText" to minAmount,
                        "maxAmountText" to maxAmount,
                        "fieldId" to fieldId,
                        "fieldValue" to fieldValue
                    ),
                    categoryExact,
                    if (append) cursor else ""
                )
                val items = page.getJSONArray("items").objects()
                // Appending adds the new page after the rows already shown, so 20 shown rows plus
                // a 20-item page gives 40. A fresh load replaces the rows.
                rows = if (append) rows + items else items
                // An empty cursor hides the Load more button.
                cursor = page.str("nextCursor")
                // The panel only closes after a successful load. On failure it stays open with the
                // entered values.
                showFilters = false
            } finally {
                loading = false
            }
        }
    }

    // Keeps the ledger filters in the view model in step with the local filter state.
    SideEffect {
        // SideEffect runs after every successful recomposition, so edits are saved as they are
        // typed, before Apply is pressed.
        vm.saveLedgerFilters(
            s.book,
            dims + mapOf(
                "search" to text,
                "kind" to type,
                "accountId" to accountId,
                "category" to category,
                "minAmountText" to minAmount,
                "maxAmountText" to maxAmount,
                "fieldId" to fieldId,
                "fieldValue" to fieldValue
            )
        )
    }
    // Remembering the flow per book keeps it from being recreated on each recomposition.
    // Collection restarts only when the book changes.
    val drafts by remember(s.book) { vm.repo.observeDrafts(s.book) }.collectAsState(emptyList())

    LaunchedEffect(s.dimensionFilters) {
        if (dims != s.dimensionFilters) {
            // Incoming values override matching keys, and local keys absent from
            // s.dimensionFilters are kept. For example, {projectId=a} plus {merchantId=b} gives
            // {projectId=a, merchantId=b}.
            dims = dims + s.dimensionFilters
            // Clearing rows and cursor first means stale pages are not shown and load() starts
            // from the first page.
            rows = emptyList()
            cursor = ""
            load()
        }
    }
    LaunchedEffect(s.categoryFilter, s.categoryExact) {
        if (category != s.categoryFilter || categoryExact != s.categoryExact) {
            category = s.categoryFilter
            categoryExact = s.categoryExact
            // An exact category match forces the type to EXPENSE, the same default used when the
            // state is first read.
            if (categoryExact) type = "EXPENSE"
            rows = emptyList()
            cursor = ""
            load()
        }
    }
    // Without any active filter the initial page from the state is enough; otherwise reload filtered.
    LaunchedEffect(s.book, s.month, s.data.json) {
        // This also runs on first composition, so filters restored for the book trigger an
        // immediate filtered reload.
        if (dims.values.none { it.isNotEmpty() } &&
            listOf(text, type, accountId, category, minAmount, maxAmount, fieldId).none { it.isNotEmpty() }
        ) return@LaunchedEffect
        rows = emptyList()
        cursor = ""
        load()
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u6536\u652f\u6d41\u6c34", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { showFilters = !showFilters }) { Text("\u7b5b\u9009") }
        }
        // The summary card replaces the panel only while it is closed and at least one filter is
        // set.
        if (!showFilters && (dims.values.any { it.isNotEmpty() } ||
                listOf(text, type, accountId, category, minAmount, maxAmount, fieldId).any { it.isNotEmpty() })
        ) {
            NsCard {
                Text(
                    if (loading) "\u6b63\u5728\u52a0\u8f7d\u7b5b\u9009\u7ed3\u679c\u2026"
                    else "\u5df2\u5e94\u7528\u7b5b\u9009 \u00b7 " + (if (categoryExact) "\u4ec5\u8be5\u5206\u7c7b \u00b7 " else "") +
                        "\u5f53\u524d " + rows.size + " \u7b14"
                )
                TextButton(onClick = { showFilters = true }) { Text("\u4fee\u6539") }
            }
        }
        if (showFilters) {
            NsCard {
                OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("\u641c\u7d22") })
                OutlinedTextField(type, { type = it }, Modifier.fillMaxWidth(), label = { Text("\u7c7b\u578b") })
                OutlinedTextField(accountId, { accountId = it }, Modifier.fillMaxWidth(), label = { Text("\u8d26\u6237") })
                OutlinedTextField(category, { category = it }, Modifier.fillMaxWidth(), label = { Text("\u5206\u7c7b") })
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(categoryExact, { categoryExact = it })
                    Text("\u4ec5\u8be5\u5206\u7c7b")
                }
                OutlinedTextField(minAmount, { minAmount = it }, Modifier.fillMaxWidth(), label = { Text("\u6700\u5c0f\u91d1\u989d") })
                OutlinedTextField(maxAmount, { maxAmount = it }, Modifier.fillMaxWidth(), label = { Text("\u6700\u5927\u91d1\u989d") })
                OutlinedTextField(fieldId, { fieldId = it }, Modifier.fillMaxWidth(), label = { Text("\u5b57\u6bb5") })
                OutlinedTextField(fieldValue, { fieldValue = it }, Modifier.fillMaxWidth(), label = { Text("\u5b57\u6bb5\u503c") })
                TextButton(
                    onClick = {
                        rows = emptyList()
                        cursor = ""
                        load()
                    },
                    enabled = !loading
                ) { Text("\u5e94\u7528") }
            }
        }
        if (drafts.isNotEmpty()) {
            NsCard {
                Text("\u672c\u673a\u8349\u7a3f \u00b7 \u4e0d\u8ba1\u5165\u4f59\u989d", fontWeight = FontWeight.Bold)
                for (draft in drafts) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(if (draft.unknown) "\u7b49\u5f85\u786e\u8ba4\u5165\u8d26\u7ed3\u679c" else "\u5c1a\u672a\u63d0\u4ea4")
                            Text(
                                runCatching { JSONObject(draft.body).str("memo") }.getOrDefault(""),
                                color = NsMuted,
                                fontSize = 12.sp
                            )
                        }
                        TextButton(onClick = { onDraft(draft) }) {
                            Text(if (draft.unknown) "\u6838\u5bf9 / \u91cd\u8bd5" else "\u6253\u5f00")
                        }
                        // Drafts with unknown status cannot be deleted from this list. They can
                        // only be opened through onDraft.
                        if (!draft.unknown) {
                            TextButton(onClick = { vm.launch { vm.repo.deleteDraft(draft) } }) { Text("\u5220\u9664") }
                        }
                    }
                }
            }
        }
        for (row in rows) {
            // Keying by id keeps each row's composition state attached to its transaction when
            // rows are inserted or replaced.
            key(row.str("id")) {
                TransactionRow(row, hidden) { onDetail(row) }
            }
        }
        if (rows.isEmpty()) {
            NsCard {
                Text(
                    if (dims.values.any { it.isNotEmpty() } ||
                        listOf(text, type, accountId, category, minAmount, maxAmount, fieldId).any { it.isNotEmpty() }
                    ) "\u6ca1\u6709\u7b26\u5408\u6761\u4ef6\u7684\u6d41\u6c34"
                    else "\u8fd9\u91cc\uff0c\u7b49\u7740\u4f60\u7684\u7b2c\u4e00\u7b14\u3002",
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "\u53ef\u4ee5\u5207\u6362\u6708\u4efd\u3001\u8c03\u6574\u7b5b\u9009\uff0c\u6216\u8bb0\u4e0b\u65b0\u7684\u4e00\u7b14\u3002",
                    color = NsMuted
                )
            }
        }
        if (cursor.isNotEmpty()) {
            // Disabled while the panel is open, because load() reads the current field values.
            // Appending then would combine edited filters with a cursor from the previous query.
            OutlinedButton(onClick = { load(true) }, enabled = !loading && !showFilters) {
                Text(if (loading) "\u52a0\u8f7d\u4e2d\u2026" else "\u52a0\u8f7d\u66f4\u591a")
            }
        }
        Spacer(Modifier.height(80.dp))
    }
}
