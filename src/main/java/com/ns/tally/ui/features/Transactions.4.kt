package com.ns.tally.ui.features

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ns.tally.data.repo.objects
import com.ns.tally.ui.NsState
import com.ns.tally.ui.NsViewModel
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.Input
import com.ns.tally.ui.components.QuickChoices
import com.ns.tally.ui.components.kindLabels
import com.ns.tally.ui.components.str
import org.json.JSONObject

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
    cursor: MutableState<String?>,
    rows: MutableState<List<JSONObject>>,
    loading: MutableState<Boolean>,
    filters: MutableState<Map<String, String>>,
) {

    Input("搜索备注",search.value,{search.value=it})
    Choice("交易类型",kind.value,listOf(""to"全部类型")+kindLabels.toList(),{kind.value=it})
    // getJSONArray throws if "accounts" is absent; only a null JSON object is skipped.
    val accounts=state.data.json?.getJSONArray("accounts")?.objects()?.map{str(it,"id")to str(it,"name")}.orEmpty()
    Choice("账户",account.value,listOf(""to"全部账户")+accounts,{account.value=it})
    val categories=state.data.json?.optJSONObject("basic-data").basicOptions("categories",includeDisabled=true)
    Choice("分类",category.value,listOf(""to"全部分类")+categories,{
        // Picking a category switches exact matching on, and going back to all categories switches
        // it off.
        category.value=it; exactMatch.value=it.isNotEmpty()
    })

    // An empty choice removes the key, so the map holds only active dimensions; "none" stays as a
    // value and selects entries where that dimension is unset.
    listOf(
        Triple("projectId","projects","项目"),
        Triple("projectGroupId","project-groups","项目分组"),
        Triple("merchantId","merchants","商家"),
        Triple("memberId","ledger-members","记账成员")
    ).forEach{(field,resource,label)->
        Choice(label,dimensions.value[field].orEmpty(),listOf(""to"全部$label","none" to "未指定$label") + state.data.json?.optJSONObject("basic-data").basicOptions(resource,includeDisabled=true),{dimensions.value=if(it=="none"||it.isNotEmpty())dimensions.value+(field to it)else dimensions.value-field})
    }

    Input("最低金额（元）",min.value,{min.value=it})
    Input("最高金额（元）",max.value,{max.value=it})

    // Same as above: a missing "fields" key throws rather than giving an empty list.
    val fields=state.data.json?.getJSONObject("fields")?.getJSONArray("fields")?.objects().orEmpty()
    // The value is cleared whenever the field changes, since an old value may not fit the new
    // field's options or type.
    Choice("自定义字段",customFieldId.value,listOf(""to"不限制字段")+fields.map{str(it,"id")to str(it,"label")},{customFieldId.value=it; customFieldValue.value=""})
        val selectedField=fields.firstOrNull{str(it,"id")==customFieldId.value}
    // The value editor follows the field type; any other type gets free text, shown only once a
    // field is chosen.
    when(selectedField?.let{str(it,"type")}){
        "select"->{
            val options=selectedField?.optJSONArray("options")?.objects()?.map{str(it,"id")to str(it,"label")}.orEmpty()
            Choice("字段值",customFieldValue.value,listOf(""to"已填写（任意值）")+options,{customFieldValue.value=it})
        }
        "boolean"->QuickChoices("字段值",customFieldValue.value,listOf(""to"已填写（任意值）","true" to "是","false" to "否"),{customFieldValue.value=it})
        else->if(customFieldId.value.isNotEmpty())Input(if(selectedField?.let{str(it,"type")}=="date")"字段日期（例如 2026-10-18）" else "字段值",customFieldValue.value,{customFieldValue.value=it})
    }

    // Disabled while loading, so a second tap can't start another load.
    Button(
        onClick = {
            load(vm, state, loading, search, kind, account, category, customFieldId, customFieldValue,
                dimensions, exactMatch, min, max, cursor, rows, filters)
        },
        enabled = !loading.value,
    ) { Text("搜索") }
    // Cursor and rows are reset before load runs, so nothing from the old filters is carried into
    // the new search.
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
            cursor.value = null
            rows.value = emptyList()
            filters.value = emptyMap()
            load(vm, state, loading, search, kind, account, category, customFieldId, customFieldValue,
                dimensions, exactMatch, min, max, cursor, rows, filters)
        },
    ) { Text("清除筛选") }
}
