/*
 * Pairs a schema version number with its list of custom field definitions.
 */
package com.ns.tally.data.api

data class FieldSchemaDto(
    val version: Int,
    val fields: List<CustomField>,
)
