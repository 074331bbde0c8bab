/*
 * Holds one flat transaction record for export, with the amount given both in minor units and in
 * yuan, all as strings.
 */
package com.ns.tally.data.api

/**
 * original_id defaults to null, so callers may omit it.
 */
data class ExportRow(
    val id: String,
    val type: TransactionKind,
    val amount_minor: String,
    val amount_yuan: String,
    val occurred_at: String,
    val account: String,
    val category: String,
    val memo: String,
    val original_id: String? = null,
)
