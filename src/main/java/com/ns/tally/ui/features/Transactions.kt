/*
 * Renders the transactions ledger for a book and month: transaction cards, a filter panel, local
 * drafts and a per-field report. TransactionsScreen keeps each filter in its own MutableState,
 * seeded from s.ledgerFilters and saved back through vm.rememberLedgerFilters on every
 * composition. Rows and the paging cursor start from the page already in s.data.json. They are
 * replaced by a fresh fetch when a filter is active or an outside category or dimension filter
 * changes. The filter panel receives the screen's state holders themselves, so its buttons write
 * the rows, cursor, loading flag and panel visibility that the screen reads. FieldReports fetches
 * a grouped report for one custom field.
 */
package com.ns.tally.ui.features

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ns.tally.ui.components.Amount
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.nsIncome
import com.ns.tally.ui.theme.nsInk
import com.ns.tally.ui.theme.nsMuted
import java.time.Instant
import java.time.ZoneId
import org.json.JSONObject
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.ns.tally.data.local.Draft
import com.ns.tally.data.repo.objects
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.theme.NsMuted
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ns.tally.domain.Money
import java.net.URLEncoder
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.QuickChoices

/**
 * Draws one transaction card. The title falls back from memo to category name to the kind's label
 * and finally to a fixed default, so an empty memo still shows something.
 */
@Composable
fun TransactionRow(row: JSONObject, hidden: Boolean, onClick: () -> Unit) {
    // The whole card is the click target. onClick receives no row, so callers close over the row
    // they passed in.
    NsCard(Modifier.clickable { onClick() }) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(str(row, "memo").ifEmpty { str(row, "categoryName").ifEmpty { kindLabels[str(row, "kind")] ?: "流水" } }, fontWeight = FontWeight.SemiBold)
                val project = str(row, "projectName")
                // The subtitle is the kind label and account name, joined with a middle dot. The
                // project is added only when projectName is non-empty.
                Text((kindLabels[str(row, "kind")] ?: "") + " · " + str(row, "accountName") + (if (project.isEmpty()) "" else " · $project"),
                    color = nsMuted, fontSize = 12.sp)
            }
            // Only the kind INCOME gets the income color; every other kind, refunds included, uses
            // the ink color. hidden is handed on as isHidden.
            Amount(str(row, "amount"), fontSize = 17, color = if (str(row, "kind") == "INCOME") nsIncome else nsInk, isHidden = hidden)
        }
        // Shown as local Shanghai time; a value that isn't an ISO instant is shown unchanged.
        val t = str(row, "occurredAt")
        val showTime = try {
            // The instant is moved into Asia/Shanghai, and the T separator of the local date-time
            // text becomes a space. LocalDateTime.toString omits the seconds when both seconds and
            // nanos are zero.
            Instant.parse(t).atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDateTime().toString().replace('T', ' ')
        } catch (_: Throwable) { t }
        Text(showTime, color = nsMuted, fontSize = 12.sp)
    }
}

/**
 * Holds the screen's filter, paging and loading state and decides when to refetch. Filter holders
 * are keyed on s.book, so switching books reseeds them from s.ledgerFilters. Rows and cursor are
 * also keyed on month and s.data.json, so a new month or reloaded data resets them to the bundled
 * first page.
 */
@Composable
fun TransactionsScreen(s: NsState, vm: NsViewModel, hidden: Boolean, onDetail: (JSONObject) -> Unit, onDraft: (Draft) -> Unit) {
    // Only the four dimension keys are kept from the saved filters. The other saved keys seed
    // their own holders below.
    val dimsState = remember(s.book) { mutableStateOf(s.ledgerFilters.filterKeys { it == "projectId" || it == "projectGroupId" || it == "merchantId" || it == "memberId" }) }
    var dims by dimsState
    // initial is null before data has loaded. org.json's getJSONObject throws when the
    // transactions key is absent.
    val initial = s.data.json?.getJSONObject("transactions")
    val rowsState = remember(s.book, s.month, s.data.json) { mutableStateOf(initial?.getJSONArray("items")?.objects().orEmpty()) }
    var rows by rowsState
    // An empty cursor means there is no further page, and the load-more button only appears when
    // it is non-empty.
    val cursorState = remember(s.book, s.month, s.data.json) { mutableStateOf(initial?.str("nextCursor") ?: "") }
    var cursor by cursorState
    val textState = remember(s.book) { mutableStateOf(s.ledgerFilters["search"].orEmpty()) }
    var text by textState
    // EXPENSE is used only when the saved kind is null and categoryExact is set. A saved empty
    // kind stays empty, because the elvis replaces only null.
    val typeState = remember(s.book) { mutableStateOf(s.ledgerFilters["kind"] ?: if (s.categoryExact) "EXPENSE" else "") }
    var type by typeState
    val accountIdState = remember(s.book) { mutableStateOf(s.ledgerFilters["accountId"].orEmpty()) }
    var accountId by accountIdState
    val categoryState = remember(s.book) { mutableStateOf(s.categoryFilter) }
    var category by categoryState
    val minAmountState = remember(s.book) { mutableStateOf(s.ledgerFilters["minAmountText"].orEmpty()) }
    var minAmount by minAmountState
    val maxAmountState = remember(s.book) { mutableStateOf(s.ledgerFilters["maxAmountText"].orEmpty()) }
    var maxAmount by maxAmountState
    val fieldIdState = remember(s.book) { mutableStateOf(s.ledgerFilters["fieldId"].orEmpty()) }
    var fieldId by fieldIdState
    val fieldValueState = remember(s.book) { mutableStateOf(s.ledgerFilters["fieldValue"].orEmpty()) }
    var fieldValue by fieldValueState
    // Panel visibility and the loading flag are not keyed, so they survive a switch of book or
    // month.
    val showFiltersState = remember { mutableStateOf(false) }
    var showFilters by showFiltersState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState
    val categoryExactState = remember(s.book) { mutableStateOf(s.categoryExact) }
    var categoryExact by categoryExactState

    // Fetches a page of transactions for the current filters; append keeps the rows already shown.
    fun load(append: Boolean = false) {
        // loading is set before launching, so the buttons disable at once. The finally block
        // clears it even when the request throws.
        loading = true
        vm.launch {
            try {
                // The request merges dims with the eight named filters. On a shared key the named
                // value wins, and empty values are passed as they are.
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
                // For example, with 100 rows shown and a 100-item page, append yields 200 rows;
                // without append the list is exactly the new 100.
                rows = if (append) rows + items else items
                // The returned nextCursor replaces the old one, so an empty value hides the
                // load-more button.
                cursor = page.str("nextCursor")
                // Closing the panel after a successful load re-enables the load-more button, which
                // is disabled while the panel is open.
                showFilters = false
            } finally {
                loading = false
            }
        }
    }

    // Keeps the ledger filters in the view model in step with the local filter state.
    SideEffect {
        // Runs after every successful recomposition, so each keystroke in a filter field is saved.
        // categoryExact is not part of the saved map.
        vm.rememberLedgerFilters(
            s.book,
            dims + mapOf(
                "search" to text,
                "kind" to type,
                "accountId" to accountId,
                "categoryId" to category,
                "minAmountText" to minAmount,
                "maxAmountText" to maxAmount,
                "fieldId" to fieldId,
                "fieldValue" to fieldValue
            )
        )
    }
    // The flow is remembered per book so recomposition does not resubscribe. The list is empty
    // until the first emission.
    val drafts by remember(s.book) { vm.repo.observeDrafts(s.book) }.collectAsState(emptyList())

    // Runs on first composition and whenever the external dimension filters change. It reloads
    // only when they differ from the local map.
    LaunchedEffect(s.dimensionFilters) {
        if (dims != s.dimensionFilters) {
            // Merging with + keeps local keys that are absent from s.dimensionFilters. For
            // example, local projectId=p1 plus external merchantId=m2 yields both keys.
            dims = dims + s.dimensionFilters
            // Rows and cursor are cleared before loading, so the new first page stands alone in
            // the list.
            rows = emptyList()
            cursor = ""
            load()
        }
    }
    LaunchedEffect(s.categoryFilter, s.categoryExact) {
        if (category != s.categoryFilter || categoryExact != s.categoryExact) {
            category = s.categoryFilter
            categoryExact = s.categoryExact
            // Exact category matching forces the kind to EXPENSE. Turning it off leaves the kind
            // as it was.
            if (categoryExact) type = "EXPENSE"
            rows = emptyList()
            cursor = ""
            load()
        }
    }
    // Without any active filter the initial page from the state is enough; otherwise reload filtered.
    LaunchedEffect(s.book, s.month, s.data.json) {
        // fieldValue is not part of this test, so a field value without a field id counts as no
        // filter here.
        if (dims.values.none { it.isNotEmpty() } &&
            listOf(text, type, accountId, category, minAmount, maxAmount, fieldId).none { it.isNotEmpty() }
        ) return@LaunchedEffect
        rows = emptyList()
        cursor = ""
        load()
    }

    // The whole screen scrolls as one column rather than a lazy list, so every loaded row is
    // composed.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("\u6536\u652f\u6d41\u6c34", Modifier.weight(1f), fontSize = 24.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = { showFilters = !showFilters }) { Text("\u7b5b\u9009") }
        }
        // With the panel closed and any filter active, a summary card shows either a loading text
        // or the current row count, plus a button that reopens the panel.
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
                // The panel's choices; the category's scope can be widened to its sub-categories here.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The checkbox changes local state only. It takes effect on the next search
                    // from the panel, since both loaders read this same holder.
                    Checkbox(categoryExact, { categoryExact = it })
                    Text("\u4ec5\u8be5\u5206\u7c7b")
                }
                // The panel gets the state holders, not their values, so its writes reach this
                // screen's delegated vars directly.
                TransactionsFilters(textState, typeState, s, accountIdState, categoryState, categoryExactState, vm, minAmountState, maxAmountState,
                    fieldIdState, fieldValueState, dimsState, cursorState, rowsState, loadingState, showFiltersState)
            }
        }
        if (drafts.isNotEmpty()) {
            NsCard {
                Text("\u672c\u673a\u8349\u7a3f \u00b7 \u4e0d\u8ba1\u5165\u4f59\u989d", fontWeight = FontWeight.Bold)
                for (draft in drafts) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // draft.unknown selects both the status text and the button label.
                            // Only drafts without unknown get a discard button.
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
                        if (!draft.unknown) {
                            // discardDraftFromScreen runs inside the block given to vm.launch, not
                            // on the click itself.
                            TextButton(onClick = { vm.launch { discardDraftFromScreen(vm, draft) } }) { Text("\u5220\u9664") }
                        }
                    }
                }
            }
        }
        for (row in rows) {
            // Keying by id keeps each row's composition tied to its transaction when rows are
            // inserted, removed or reordered.
            key(row.str("id")) {
                TransactionRow(row, hidden) { onDetail(row) }
            }
        }
        // The empty card picks its heading with the same active-filter test as the summary card.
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
        // Load more is offered only while a cursor is set. It is disabled during a load or while
        // the panel is open.
        if (cursor.isNotEmpty()) {
            OutlinedButton(onClick = { load(true) }, enabled = !loading && !showFilters) {
                Text(if (loading) "\u52a0\u8f7d\u4e2d\u2026" else "\u52a0\u8f7d\u66f4\u591a")
            }
        }
        Spacer(Modifier.height(80.dp))
    }
}

/**
 * Accessors over a holder's value. The query builder and loader below read and write filter state
 * through these.
 */
private fun readDimensions(state: MutableState<Map<String, String>>): Map<String, String> = state.value

private fun writeDimensions(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun readRows(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun writeRows(state: MutableState<List<JSONObject>>, list: List<JSONObject>) {
    state.value = list
}

private fun readCursor(state: MutableState<String>): String = state.value

private fun writeCursor(state: MutableState<String>, s: String) { state.value = s }

private fun readSearch(state: MutableState<String>): String = state.value

private fun writeSearch(state: MutableState<String>, s: String) { state.value = s }

private fun readKind(state: MutableState<String>): String = state.value

private fun writeKind(state: MutableState<String>, s: String) { state.value = s }

private fun readAccount(state: MutableState<String>): String = state.value

private fun writeAccount(state: MutableState<String>, s: String) { state.value = s }

private fun readCategory(state: MutableState<String>): String = state.value

private fun writeCategory(state: MutableState<String>, s: String) { state.value = s }

private fun readMin(state: MutableState<String>): String = state.value

private fun writeMin(state: MutableState<String>, s: String) { state.value = s }

private fun readMax(state: MutableState<String>): String = state.value

private fun writeMax(state: MutableState<String>, s: String) { state.value = s }

private fun readField(state: MutableState<String>): String = state.value

private fun writeField(state: MutableState<String>, s: String) { state.value = s }

private fun readValue(state: MutableState<String>): String = state.value

private fun writeValue(state: MutableState<String>, s: String) { state.value = s }

private fun readFilters(state: MutableState<Boolean>): Boolean = state.value

private fun writeFilters(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun readExact(state: MutableState<Boolean>): Boolean = state.value

private fun writeExact(state: MutableState<Boolean>, z: Boolean) { state.value = z }

// Saves the current ledger filters, including the dimension filters, for the active book.
private fun rememberFilters(
    vm: NsViewModel,
    s: NsState,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    min: MutableState<String>,
    max: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>
) {
    // The dimension map is added last here, so on a shared key the dimension value wins, the
    // reverse of the screen's SideEffect.
    vm.rememberLedgerFilters(
        s.book,
        mapOf(
            "search" to search.value,
            "kind" to kind.value,
            "accountId" to account.value,
            "categoryId" to category.value,
            "minAmountText" to min.value,
            "maxAmountText" to max.value,
            "fieldId" to field.value,
            "fieldValue" to value.value
        ) + dimensions.value
    )
}

private fun draftsOf(drafts: State<List<Draft>>): List<Draft> = drafts.value

/**
 * Builds the query string for the transactions endpoint. month and a limit of 100 are always
 * present, and each other filter is added only when non-empty.
 */
private fun query(
    s: NsState,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>,
    exact: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>
): String {
    val params = mutableMapOf("month" to s.month, "limit" to "100")
    listOf(
        "search" to readSearch(search),
        "kind" to readKind(kind),
        "accountId" to readAccount(account),
        "categoryId" to readCategory(category),
        "fieldId" to readField(field),
        "fieldValue" to readValue(value)
    ).forEach { (key, item) -> if (item.isNotEmpty()) params[key] = item }
    // Dimension values are written after the named filters, so they override on a shared key. The
    // value none is sent literally.
    readDimensions(dimensions).forEach { (key, item) -> if (item.isNotEmpty()) params[key] = item }
    // categoryScope is sent only with a category: exact when exact matching is on, descendants
    // otherwise.
    if (readCategory(category).isNotEmpty()) params["categoryScope"] = if (readExact(exact)) "exact" else "descendants"
    // Amounts typed as text pass through Money.parse before being sent. How unreadable text is
    // handled is decided there.
    if (readMin(min).isNotEmpty()) params["minAmount"] = Money.parse(readMin(min))
    if (readMax(max).isNotEmpty()) params["maxAmount"] = Money.parse(readMax(max))
    // The map keeps insertion order, and each value is form-encoded as UTF-8. For example, month M
    // with search "a b" gives month=M&limit=100&search=a+b. Keys are written unencoded.
    return params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
}

/**
 * Fetches through vm.call and writes the result into the shared holders. more appends after the
 * current rows and adds the encoded cursor; otherwise rows are replaced. On failure vm.message
 * shows the exception text or a fixed fallback, and rows and cursor stay as they were.
 */
private fun loadTransactions(
    vm: NsViewModel,
    s: NsState,
    loading: MutableState<Boolean>,
    search: MutableState<String>,
    kind: MutableState<String>,
    account: MutableState<String>,
    category: MutableState<String>,
    field: MutableState<String>,
    value: MutableState<String>,
    dimensions: MutableState<Map<String, String>>,
    exact: MutableState<Boolean>,
    min: MutableState<String>,
    max: MutableState<String>,
    cursor: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    filters: MutableState<Boolean>,
    more: Boolean = false
) {
    vm.launch {
        // Loading is set inside the launched block, so it turns on only once the block starts,
        // unlike the screen's own load.
        writeLoading(loading, true)
        try {
            val path = "/books/${s.book}/transactions?${query(s, search, kind, account, category, field, value, dimensions, exact, min, max)}" + if (more) "&cursor=${URLEncoder.encode(readCursor(cursor), "UTF-8")}" else ""
            val response = JSONObject(vm.call(path))
            val current = if (more) readRows(rows) else emptyList()
            writeRows(rows, current + response.getJSONArray("items").objects())
            writeCursor(cursor, response.str("nextCursor"))
            // Only success closes the filter panel; after a failure it stays open.
            writeFilters(filters, false)
        } catch (e: Exception) {
            vm.message(e.message ?: "筛选失败")
        } finally {
            writeLoading(loading, false)
        }
    }
}

// Filter controls shown inside the transactions card.
@Composable
fun ColumnScope.TransactionsFilters(
    search: MutableState<String>,
    kind: MutableState<String>,
    state: NsState,
    account: MutableState<String>,
    category: MutableState<String>,
    exactMatch: MutableState<Boolean>,
    vm: NsViewModel,
    min: MutableState<String>,
    max: MutableState<String>,
    customFieldId: MutableState<String>,
    customFieldValue: MutableState<String>,
    dimensions: MutableState<Map<String, String>>,
    cursor: MutableState<String>,
    rows: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    filters: MutableState<Boolean>,
) {

    // Each control writes straight into its holder, so the screen reflects changes at once.
    // Nothing is fetched until the search or clear button.
    Input("搜索备注",search.value,{search.value=it})
    // The empty key stands for all types, and an empty kind is left out of the query.
    Choice("交易类型",kind.value,listOf("" to "全部类型")+kindLabels.toList(),{kind.value=it})
    // Accounts become id to name pairs from the loaded data. Without data, only the all option
    // remains.
    val accounts=state.data.json?.getJSONArray("accounts")?.objects()?.map{str(it,"id") to str(it,"name")}.orEmpty()
    Choice("账户",account.value,listOf("" to "全部账户")+accounts,{account.value=it})
    val categories=state.data.json?.optJSONObject("basic-data").basicOptions("categories",includeDisabled=true)
    // Choosing a category turns exact matching on, and choosing the all option turns it off.
    Choice("分类",category.value,listOf("" to "全部分类")+categories,{
        category.value=it; exactMatch.value=it.isNotEmpty()
    })

    // Each dimension has an all option and a none option. none is stored as a value, while the
    // empty choice removes the key from the map.
    listOf(
        Triple("projectId","projects","项目"),
        Triple("projectGroupId","project-groups","项目分组"),
        Triple("merchantId","merchants","商家"),
        Triple("memberId","ledger-members","记账成员")
    ).forEach{(field,resource,label)->
        Choice(label,dimensions.value[field].orEmpty(),listOf("" to "全部$label","none" to "未指定$label") + state.data.json?.optJSONObject("basic-data").basicOptions(resource,includeDisabled=true),{dimensions.value=if(it=="none"||it.isNotEmpty())dimensions.value+(field to it)else dimensions.value-field})
    }

    // Amounts stay as typed text here and are parsed only when the query is built.
    Input("最低金额（元）",min.value,{min.value=it})
    Input("最高金额（元）",max.value,{max.value=it})

    val fields=state.data.json?.getJSONObject("fields")?.getJSONArray("fields")?.objects().orEmpty()
    // Changing the field clears its value, so a value picked for one field is never sent with
    // another.
    Choice("自定义字段",customFieldId.value,listOf("" to "不限制字段")+fields.map{str(it,"id") to str(it,"label")},{customFieldId.value=it; customFieldValue.value=""})
        val selectedField=fields.firstOrNull{str(it,"id")==customFieldId.value}
    // The value control follows the field's type: select fields offer their options, and boolean
    // fields a true or false quick choice. Other types get a text input, shown only once a field
    // is picked; for date fields only the input's label changes.
    when(selectedField?.let{str(it,"type")}){
        "select"->{
            val options=selectedField?.optJSONArray("options")?.objects()?.map{str(it,"id") to str(it,"label")}.orEmpty()
            Choice("字段值",customFieldValue.value,listOf("" to "已填写（任意值）")+options,{customFieldValue.value=it})
        }
        "boolean"->QuickChoices("字段值",customFieldValue.value,listOf("" to "已填写（任意值）","true" to "是","false" to "否"),{customFieldValue.value=it})
        else->if(customFieldId.value.isNotEmpty())Input(if(selectedField?.let{str(it,"type")}=="date")"字段日期（例如 2026-10-18）" else "字段值",customFieldValue.value,{customFieldValue.value=it})
    }

    // Search always fetches a first page that replaces the rows, since more stays false.
    Button(
        onClick = {
            loadTransactions(vm, state, loading, search, kind, account, category, customFieldId, customFieldValue,
                dimensions, exactMatch, min, max, cursor, rows, filters)
        },
        enabled = !loading.value,
    ) { Text("搜索") }
    // Clear resets every filter, including exact matching, empties the list and cursor, and then
    // fetches the unfiltered first page.
    TextButton(
        onClick = {
            dimensions.value = emptyMap()
            search.value = ""
            kind.value = ""
            account.value = ""
            category.value = ""
            exactMatch.value = false
            min.value = ""
            max.value = ""
            customFieldId.value = ""
            customFieldValue.value = ""
            cursor.value = ""
            rows.value = emptyList()
            loadTransactions(vm, state, loading, search, kind, account, category, customFieldId, customFieldValue,
                dimensions, exactMatch, min, max, cursor, rows, filters)
        },
    ) { Text("清除筛选") }
}

// Picking a category turns exact matching off and filters the view model by it.
private fun setCategoryChoice(vm: NsViewModel, category: MutableState<String>, exact: MutableState<Boolean>, id: String) {
	category.value = id
	exact.value = false
	vm.filterCategory(id)
}

/**
 * An empty id is stored as a key here, whereas the panel's dimension choice removes the key
 * instead.
 */
private fun setDimension(field: String, dimensions: MutableState<Map<String, String>>, id: String) {
	val current = dimensions.value
	dimensions.value = current + (field to id)
}

/**
 * Clears the local holders and the view model's dimension and category filters, then reloads.
 * cursor and rows are not cleared first, but the call without more still replaces the rows.
 */
private fun resetFilters(
	vm: NsViewModel,
	dimensions: MutableState<Map<String, String>>,
	search: MutableState<String>,
	kind: MutableState<String>,
	account: MutableState<String>,
	category: MutableState<String>,
	exact: MutableState<Boolean>,
	min: MutableState<String>,
	max: MutableState<String>,
	field: MutableState<String>,
	value: MutableState<String>,
	s: NsState,
	loading: MutableState<Boolean>,
	cursor: MutableState<String>,
	rows: MutableState<List<JSONObject>>,
	filters: MutableState<Boolean>
) {
	dimensions.value = emptyMap()
	vm.clearDimensions()
	search.value = ""
	kind.value = ""
	account.value = ""
	category.value = ""
	exact.value = false
	vm.filterCategory("")
	min.value = ""
	max.value = ""
	field.value = ""
	value.value = ""
	loadTransactions(vm, s, loading, search, kind, account, category, field, value, dimensions, exact, min, max, cursor, rows, filters)
}


/**
 * Shows a grouped report for one custom field in the current book and month, or nothing when the
 * book has no custom fields. The chosen field is seeded from the saved fieldId and is afterwards
 * independent of the filter panel.
 */
@Composable
fun FieldReports(
	s: NsState,
	vm: NsViewModel,
	hidden: Boolean
) {
	val fields: List<JSONObject> = s.data.json?.getJSONObject("fields")?.getJSONArray("fields")?.objects() ?: emptyList()
	if (fields.isEmpty()) return
	var field by remember(s.book) { mutableStateOf(s.ledgerFilters["fieldId"] ?: "") }
	// The report resets to null for a new book or month.
	var report by remember(s.book, s.month) { mutableStateOf<JSONObject?>(null) }
	// The effect restarts on a change of field, book or month, cancelling a running fetch. report
	// is cleared first, so an old report never shows under the new choice.
	LaunchedEffect(field, s.book, s.month) {
		report = null
		if (field.isEmpty()) return@LaunchedEffect
		try {
			// A failure leaves report null and shows the error text or a fixed fallback through
			// vm.message.
			report = JSONObject(vm.call("/books/${s.book}/reports/fields/$field?month=${s.month}"))
		} catch (error: Exception) {
			vm.message(error.message ?: "统计失败")
		}
	}
	val options = listOf("" to "选择字段") + fields.map { it.str("id") to it.str("label") }
	NsCard {
		Text("自己的视角", fontWeight = FontWeight.Bold)
		Choice("按字段分析", field, options, { field = it })
		report?.let { found ->
			if (found.has("numericSum")) Text("数值合计：${found.str("numericSum")}")
			// Each group shows its label and count. org.json's optInt yields 0 when count is
			// missing.
			found.getJSONArray("groups").objects().forEach { group ->
				Text("${group.str("label")} · ${group.optInt("count")} 笔")
				Text(
					if (hidden) "••••" else "收入 ${Money.format(group.str("income"))} · 支出 ${Money.format(group.str("expense"))} · 退款 ${Money.format(group.str("refund"))}",
					color = nsMuted,
					fontSize = 12.sp
				)
			}
		}
	}
}
