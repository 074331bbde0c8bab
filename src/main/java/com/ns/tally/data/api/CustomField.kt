/*
 * Holds one custom field definition: its value type, position, flags, applicable transaction
 * kinds, and optional choices and default.
 */
package com.ns.tally.data.api

data class CustomField(
    val id: String,
    val label: String,
    val type: FieldType,
    val required: Boolean,
    val enabled: Boolean,
    val order: Int,
    val kinds: List<TransactionKind>,
    val options: List<Map<String, Any>>? = null,
    val defaultValue: String? = null,
)
