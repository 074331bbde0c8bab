/*
 * Downloads the book's CSV export for the current month, stores it in exportText, then opens a
 * save dialog named after the month.
 */
package com.ns.tally.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal suspend fun exportCsv(vm: NsViewModel, s: NsState, save: ManagedActivityResultLauncher<String, Uri?>, exportText: MutableState<String>) {
    val text = vm.repo.api.request("/books/${s.book}/export?month=${s.month}")
    exportText.value = text
    save.launch("ns-${s.month}.csv")
}
