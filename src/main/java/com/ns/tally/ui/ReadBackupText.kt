/*
 * Reads a content URI fully into memory as UTF-8 text, with a byte cap checked while reading.
 */
package com.ns.tally.ui

import android.content.Context
import android.net.Uri

import java.io.ByteArrayOutputStream

internal fun readBackupText(context: Context, uri: Uri): String = context.contentResolver.openInputStream(uri)?.use { input ->
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        val read = input.read(chunk)
        if (read < 0) break
        // Backups are limited to 20 MiB
        require(buffer.size() + read <= 20971520) { "备份不能超过20MiB" }
        // The check runs before each write, so exactly 20971520 bytes pass and one more throws
        // IllegalArgumentException.
        buffer.write(chunk, 0, read)
    }
    // Bytes are decoded only after all chunks are collected, so multi-byte characters split across
    // chunks stay intact.
    buffer.toString(Charsets.UTF_8.name())
} ?: error("无法读取文件")
