/*
 * Lists the five kinds a transaction can have, as used by TransactionFilter.kind.
 */
package com.ns.tally.data.api

enum class TransactionKind {
    INCOME,
    EXPENSE,
    TRANSFER,
    ADJUSTMENT,
    REFUND,
}
