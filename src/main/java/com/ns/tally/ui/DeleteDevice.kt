/*
 * Ends one server session by its id, then removes that device from the local list.
 */
package com.ns.tally.ui

import androidx.compose.runtime.MutableState

import com.ns.tally.ui.components.str

import org.json.JSONObject

internal suspend fun deleteDevice(vm: NsViewModel, device: JSONObject, devices: MutableState<List<JSONObject>>) {
    vm.call("/auth/sessions/${device.str("id")}", "DELETE")
    // JSONObject does not override equals, so only this exact instance is removed, not copies with
    // the same id.
    devices.value = devices.value.filterNot { it == device }
}
