package com.ns.tally.ui.features

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ns.tally.data.repo.objects
import com.ns.tally.domain.Money
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.NsCard
import com.ns.tally.ui.components.str
import com.ns.tally.ui.theme.nsMuted
import org.json.JSONObject

// Picking a category turns exact matching off and filters the view model by it.
private fun setCategoryChoice(vm: NsViewModel, category: MutableState<String>, exact: MutableState<Boolean>, js: String) {
	category.value = js
	exact.value = false
	vm.filterCategory(js)
}

private fun setDimension(field: String, dimensions: MutableState<Map<String, String>>, js: String) {
	val current = dimensions.value
	// A new map is assigned rather than mutated so the state sees a change; an existing key is
	// overwritten.
	dimensions.value = current + (field to js)
}

private fun resetFilters(
	vm: NsViewModel,
	dimensions: MutableState<Map<String, String>>,
	setSearch: MutableState<String>,
	setKind: MutableState<String>,
	setAccount: MutableState<String>,
	setCategory: MutableState<String>,
	exact: MutableState<Boolean>,
	setMin: MutableState<String>,
	setMax: MutableState<String>,
	setField: MutableState<String>,
	setValue: MutableState<String>,
	st: NsState,
	loading: MutableState<Boolean>,
	pager: MutableState<String>,
	transactions: MutableState<List<JSONObject>>,
	setFilters: MutableState<Map<String, String>>
) {
	dimensions.value = emptyMap()
	vm.clearDimensions()
	setSearch.value = ""
	setKind.value = ""
	setAccount.value = ""
	setCategory.value = ""
	exact.value = false
	vm.filterCategory("")
	setMin.value = ""
	setMax.value = ""
	setField.value = ""
	setValue.value = ""
	// Reloading comes last so the fetch reads the just-emptied values.
	loadTransactions(vm, st, loading, setSearch, setKind, setAccount, setCategory, setField, setValue, dimensions, exact, setMin, setMax, pager, transactions, setFilters)
}


@Composable
fun FieldReports(
	s: NsState,
	vm: NsViewModel,
	hidden: Boolean
) {
	val fields: List<JSONObject> = s.data.json?.getJSONObject("fields")?.getJSONArray("fields")?.let { objects(it) } ?: emptyList()
	if (fields.isEmpty()) return
	// Re-seeded from the ledger filters whenever the book changes.
	var field by remember(s.book) { mutableStateOf(s.ledgerFilters["fieldId"] ?: "") }
	var report by remember(s.book, s.month) { mutableStateOf<JSONObject?>(null) }
	LaunchedEffect(field, s.book, s.month) {
		// The previous field's report is cleared before each fetch so it never shows under a new
		// field, book or month. An empty field means no request and no card content.
		report = null
		if (field.isEmpty()) return@LaunchedEffect
		try {
			report = JSONObject(vm.call("/books/${s.book}/reports/fields/$field?month=${s.month}"))
		} catch (error: Exception) {
			// On failure the report stays null.
			vm.message(error.message ?: "统计失败")
		}
	}
	// The leading empty id lets the user deselect, which clears the report.
	val options = listOf("" to "选择字段") + fields.map { it.str("id") to it.str("label") }
	NsCard {
		Text("自己的视角", fontWeight = FontWeight.Bold)
		Choice("按字段分析", field, options, { field = it })
		report?.let { found ->
			if (found.has("numericSum")) Text("数值合计：${found.str("numericSum")}")
			objects(found.getJSONArray("groups")).forEach { group ->
				Text("${group.str("label")} · ${group.optInt("count")} 笔")
				// Hiding masks only amounts; labels and counts stay visible.
				Text(
					if (hidden) "••••" else "收入 ${Money.format(group.str("income"))} · 支出 ${Money.format(group.str("expense"))} · 退款 ${Money.format(group.str("refund"))}",
					color = nsMuted,
					fontSize = 12.sp
				)
			}
		}
	}
}
