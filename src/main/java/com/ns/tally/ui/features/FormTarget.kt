/*
 * Bundles an optional entry, refund and draft; each defaults to null.
 */
package com.ns.tally.ui.features

import com.ns.tally.data.local.Draft
import org.json.JSONObject

data class FormTarget(val entry: JSONObject? = null, val refund: JSONObject? = null, val draft: Draft? = null)
