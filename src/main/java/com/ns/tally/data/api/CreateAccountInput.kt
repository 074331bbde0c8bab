/*
 * Carries the values for creating an account, with the opening balance kept as a String rather
 * than a number.
 */
package com.ns.tally.data.api

data class CreateAccountInput(
    val name: String,
    val kind: String,
    val openingBalance: String,
)
