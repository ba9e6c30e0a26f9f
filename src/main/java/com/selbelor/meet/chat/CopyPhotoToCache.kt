package com.selbelor.meet.chat

import android.content.Context
import android.net.Uri

import java.io.File

/**
 * Copies the picked photo at [uri] into the cache as [name].
 */
internal suspend fun copyPhotoToCache(context: Context, uri: Uri, name: String): File =
    ChatComposerWords.copyToCache(context, uri, name)
