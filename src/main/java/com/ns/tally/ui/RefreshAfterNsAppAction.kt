/*
 * Makes the same single vm.refresh call as refreshAfterNsApp.
 */
package com.ns.tally.ui

internal suspend fun refreshAfterNsAppAction(vm: NsViewModel) {
    vm.refresh()
}
