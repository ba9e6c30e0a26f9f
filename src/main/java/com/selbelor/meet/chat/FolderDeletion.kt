package com.selbelor.meet.chat

import java.io.File

/** Recursively deletes [folder]; true if everything was removed. */
internal class FolderDeletion(private val folder: File) {
    /**
     * False may mean part of the folder is already gone.
     */
    suspend operator fun invoke(): Boolean = folder.deleteRecursively()
}
