/*
 * Holds the optional criteria for listing transactions, from dates and sorting to amounts and
 * paging; every field defaults to null, so a caller sets only the criteria it needs.
 */
package com.ns.tally.data.api

/**
 * As a data class, filters compare by value, and copy() can change one field.
 */
data class TransactionFilter(
    val dateFrom: String? = null,
    val dateTo: String? = null,
    val sortBy: String? = null,
    val sortDirection: String? = null,
    val categoryLevel: Int? = null,
    val projectId: String? = null,
    val projectGroupId: String? = null,
    val merchantId: String? = null,
    val memberId: String? = null,
    val month: String? = null,
    val accountId: String? = null,
    val categoryId: String? = null,
    val categoryScope: String? = null,
    val kind: TransactionKind? = null,
    val search: String? = null,
    val fieldId: String? = null,
    val fieldValue: String? = null,
    val minAmount: String? = null,
    val maxAmount: String? = null,
    val limit: Int? = null,
    val cursor: String? = null,
)
