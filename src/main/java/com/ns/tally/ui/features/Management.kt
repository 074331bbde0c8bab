package com.ns.tally.ui.features

import org.json.JSONObject

/**
 * item defaults to null, and kind is any string, unchecked here.
 */
data class Management(val kind: String, val item: JSONObject? = null)
