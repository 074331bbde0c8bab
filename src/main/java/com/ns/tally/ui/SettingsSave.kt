/*
 * Writes the export text as UTF-8 to a chosen document URI on the IO dispatcher, then reports
 * success through the view model.
 */
package com.ns.tally.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveSettingsExport(vm: NsViewModel, context: Context, uri: Uri, exportText: MutableState<String>) {
    withContext(Dispatchers.IO) {
        // If the stream is null, `error` throws `IllegalStateException`, so the success message is
        // never posted.
        val out = context.contentResolver.openOutputStream(uri) ?: error("无法写入文件")
        out.use { it.write(exportText.value.toByteArray(Charsets.UTF_8)) }
    }
    vm.message("文件已保存")
}
