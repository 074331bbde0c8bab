/*
 * One page of transactions; total may be null, but nextCursor is non-null.
 */
package com.ns.tally.data.api

data class TransactionPage(
    val total: Int? = null,
    val items: List<TransactionDto>,
    val nextCursor: String,
)
