/*
 * Reloads view-model data by calling vm.refresh and nothing else.
 */
package com.ns.tally.ui

internal suspend fun refreshAfterNsApp(vm: NsViewModel) {
    vm.refresh()
}
