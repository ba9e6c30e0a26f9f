package com.selbelor.meet.callui

import android.content.Context
import java.io.File

/** CSV text, written out with a UTF-8 byte order mark in front. */
data class AttendanceCSV(val text: String, val fileName: String) {
    /**
     * Built again on every read. The leading BOM lets readers detect UTF-8.
     */
    val data: ByteArray
        get() = "\uFEFF".encodeToByteArray() + text.encodeToByteArray()

    /**
     * An existing file with the same name is overwritten.
     */
    fun write(context: Context): File {
        val dir = File(context.cacheDir, "attendance").also { it.mkdirs() }
        val file = File(dir, fileName)
        file.writeBytes(data)
        return file
    }
}
