package com.ns.tally.data.api

/**
 * The type of a custom field; the names are the wire values.
 */
@Suppress("EnumEntryName")
enum class FieldType {
    text,
    integer,
    decimal,
    date,
    boolean,
    select,
}
