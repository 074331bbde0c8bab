/*
 * Carries an account record, with its balance kept as a string.
 */
package com.ns.tally.data.api

data class AccountDto(val id: String, val name: String, val kind: String, val enabled: Boolean, val version: Int, val balance: String)
