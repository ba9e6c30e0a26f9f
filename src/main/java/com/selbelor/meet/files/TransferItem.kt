package com.selbelor.meet.files

import android.net.Uri

/** One file transfer, sent or received. A pure value. */
data class TransferItem(
    val id: String,
    val key: String,
    val incoming: Boolean,
    val peerID: String,
    val peerName: String,
    val name: String,
    /** Declared size. */
    val size: Int,
    val mime: String,
    val kind: String,
    val title: String,
    val done: Int = 0,
    val total: Int,
    val finished: Boolean = false,
    val failed: Boolean = false,
    /**
     * `true` when an incomplete transfer stopped without failing. Not finished, not failed.
     */
    val paused: Boolean = false,
    /** Received bytes held in memory. */
    val data: ByteArray? = null,
    /** Where a received file was saved. */
    val savedURL: Uri? = null,
    val ts: Long,
) {
    /**
     * Fraction from 0.0 to 1.0. For example, done 512 of total 2048 gives 0.25. With total 0, it
     * depends only on finished.
     */
    val progress: Double
        get() =
            when {
                // Capped, so progress never reads above 100 percent.
                total > 0 -> minOf(1.0, done.toDouble() / total.toDouble())
                // A finished transfer with no known total still reads as complete.
                finished -> 1.0
                else -> 0.0
            }

    /** Whether the in-app viewer can show this item. */
    val previewable: Boolean
        get() = FileTransfer.previewMimes.contains(mime.lowercase())
}
