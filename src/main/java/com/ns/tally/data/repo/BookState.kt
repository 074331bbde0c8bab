/*
 * View state: merged JSON, whether it was read from cache, and save time.
 */
package com.ns.tally.data.repo

import org.json.JSONObject

data class BookState(
    val json: JSONObject? = null,
    val cached: Boolean = false,
    val savedAt: Long = 0,
)
