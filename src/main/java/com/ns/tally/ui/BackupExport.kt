/*
 * Fetches the current book's backup text, stores it in exportText, then opens a save dialog with a
 * month-based JSON filename.
 */
package com.ns.tally.ui

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal suspend fun backupExport(vm: NsViewModel, s: NsState, save: ManagedActivityResultLauncher<String, Uri?>, exportText: MutableState<String>) {
    val text = vm.call("/books/${s.book}/backup")
    exportText.value = text
    save.launch("ns-backup-${s.month}.json")
}
