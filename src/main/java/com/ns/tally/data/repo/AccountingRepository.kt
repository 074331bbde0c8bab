package com.ns.tally.data.repo

import com.ns.tally.data.local.NsDatabase
import org.json.JSONArray
import org.json.JSONObject

// Removes the user's cached snapshots and drafts.
internal suspend fun NsDatabase.clearAllTablesOnIo(user: String) {
    cache().clear(user)
    drafts().clear(user)
}

/**
 * Empty arrays give an empty list; a non-object element makes getJSONObject throw.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
