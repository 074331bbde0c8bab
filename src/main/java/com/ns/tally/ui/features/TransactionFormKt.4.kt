package com.ns.tally.ui.features

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.ns.tally.data.repo.objects
import com.ns.tally.ui.components.Choice
import com.ns.tally.ui.components.DateChoice
import com.ns.tally.ui.components.QuickChoices
import com.ns.tally.ui.components.str
import org.json.JSONObject

// Switches the transaction kind, clears the custom values and selects the first
// category option that belongs to the new kind.
private fun onKindSelected(
    basic: JSONObject,
    kindState: MutableState<String>,
    valuesState: MutableState<JSONObject>,
    categories: List<JSONObject>,
    categoryState: MutableState<String>,
    selectedKind: String,
) {
    kindState.value = selectedKind
    valuesState.value = JSONObject()
    // Becomes "" when no configured category matches the new kind.
    val firstCategory = basicOptions(basic, "categories").firstOrNull { item ->
        categories.any { category -> category.str("id") == item.first && category.str("kind") == selectedKind }
    }?.first.orEmpty()
    categoryState.value = firstCategory
}

@Composable
private fun CustomField(
    field: JSONObject,
    values: JSONObject,
    onChange: (JSONObject) -> Unit,
    enabled: Boolean,
) {
    val id = field.str("id")
    val label = field.str("label") + if (field.optBoolean("required")) " *" else ""
    val value = when {
        values.has(id) -> values.get(id).toString()
        !field.has("defaultValue") -> ""
        else -> field.get("defaultValue").toString()
    }
    // Keyed on values so the callback never copies an outdated snapshot.
    val updateField = remember(values, id, field, onChange) {
        { text: String ->
            val updated = JSONObject(values.toString())
            // Clearing a field removes its key rather than storing "", so the display falls back
            // to defaultValue when one exists.
            if (text.isEmpty()) updated.remove(id)
            else updated.put(id, if (field.str("type") == "boolean") text == "true" else text)
            onChange(updated)
        }
    }
    when (field.str("type")) {
        "select" -> {
            // Disabled options stay listed only while they hold the current value, so a stored
            // value still shows its label.
            val options = (listOf("" to "未填写") + (field.optJSONArray("options")?.objects() ?: emptyList())
                .filter { it.optBoolean("enabled") || it.str("id") == value }
                .map { it.str("id") to it.str("label") })
            Choice(label, value, options, updateField, enabled)
        }
        "date" -> DateChoice(label, value, updateField, enabled)
        "boolean" -> QuickChoices(
            label,
            value,
            listOf("" to "未填写", "true" to "是", "false" to "否"),
            updateField,
            enabled,
        )
        else -> OutlinedTextField(
            value = value,
            onValueChange = updateField,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text(label) },
            keyboardOptions = KeyboardOptions(
                keyboardType = when (field.str("type")) {
                    "integer" -> KeyboardType.Number
                    "decimal" -> KeyboardType.Decimal
                    else -> KeyboardType.Text
                },
            ),
            singleLine = true,
        )
    }
}
