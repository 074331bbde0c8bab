/*
 * Builds a URL query string for one ledger month. It always starts with month, adds the listed
 * filters in a fixed order, skips empty values and URL-encodes each value as UTF-8.
 */
package com.ns.tally.domain

import java.net.URLEncoder

fun ledgerQuery(month: String, filters: Map<String, String>): String {
    val values = linkedMapOf("month" to month)
    listOf(
        "search", "kind", "accountId", "categoryId", "categoryScope", "projectId",
        "projectGroupId", "merchantId", "memberId", "fieldId", "fieldValue"
    ).forEach { field ->
        val value = filters[field].orEmpty()
        if (value.isNotEmpty()) values[field] = value
    }
    listOf("minAmountText" to "minAmount", "maxAmountText" to "maxAmount").forEach { (source, target) ->
        val text = filters[source].orEmpty()
        // Amount text goes through Money.parse before encoding and is stored under a key without
        // the Text suffix, for example minAmountText becomes minAmount.
        if (text.isNotEmpty()) values[target] = Money.parse(text)
    }
    return values.entries.joinToString("&") { (key, value) ->
        "$key=${URLEncoder.encode(value, "UTF-8")}"
    }
}
