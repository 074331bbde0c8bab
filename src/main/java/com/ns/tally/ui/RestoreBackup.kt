/*
 * Reads a backup file on the IO dispatcher, posts it to create a new book, loads the book list
 * with that id, then shows a message.
 */
package com.ns.tally.ui

import android.content.Context
import android.net.Uri

import com.ns.tally.ui.components.str

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun restoreBackup(vm: NsViewModel, context: Context, uri: Uri) {
    val text = withContext(Dispatchers.IO) { readBackupText(context, uri) }
    // Throws JSONException on text that is not a JSON object, before any request is sent.
    val body = JSONObject(text)
    val book = JSONObject(vm.call("/books/restore", "POST", body))
    vm.loadBooks(book.str("id"))
    vm.message("已恢复为新账本")
}
