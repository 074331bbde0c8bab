/*
 * One selectable item; an empty parentId marks a root, and enabled defaults to true.
 */
package com.ns.tally.domain

data class BasicChoice(
    val id: String,
    val name: String,
    val parentId: String = "",
    val enabled: Boolean = true
)
