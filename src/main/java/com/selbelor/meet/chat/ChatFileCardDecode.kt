/*
 * Decodes the given file into a bitmap, passing chatDecodeBitmap a fixed 1440 argument.
 */
package com.selbelor.meet.chat

import android.graphics.Bitmap
import java.io.File

internal class ChatFileCardDecode(private val url: File) {
  suspend fun execute(): Bitmap = chatDecodeBitmap(url, 60 * 24)
}
