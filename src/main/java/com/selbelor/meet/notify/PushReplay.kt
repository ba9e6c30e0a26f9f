package com.selbelor.meet.notify

import com.selbelor.meet.chate2ee.ChatE2EE
import java.io.File
import java.io.IOException
import java.time.Instant

/**
 * Push replay set: nonces already accepted, persisted as empty files in a
 * directory. Entries older than [maxAge] are expired and the set is capped at
 * [maxCount] entries by [prune].
 */
object PushReplay {
    const val maxAge: Double = 86400.0          // seconds
    const val maxCount: Int = 2000

    /** Directory used when no explicit one is passed. */
    @Volatile
    var defaultDir: File? = null

    /** true = first time seen; false = already seen; null = invalid entry or couldn't store. */
    fun record(entry: String, dir: File? = null): Boolean? {
        // The entry becomes a file name. The hex check keeps path separators out of it.
        if (!ChatE2EE.isHex(entry, 16)) return null
        val target = dir ?: defaultDir ?: return null
        // If mkdirs fails, isDirectory is checked again, because the directory may have been
        // created by someone else in the meantime.
        if (!target.isDirectory && !target.mkdirs() && !target.isDirectory) return null
        return try {
            // createNewFile returns false when the file exists, so two concurrent records of one
            // nonce yield only one true.
            File(target, entry).createNewFile()
        } catch (_: IOException) {
            null
        } catch (_: SecurityException) {
            null
        }
    }

    /** Remove expired entries, then enforce the cap by oldest mtime. */
    fun prune(dir: File? = null, now: Instant = Instant.now()) {
        val target = dir ?: defaultDir ?: return
        val files = target.listFiles() ?: return
        val cutoffMs = now.toEpochMilli()
        val kept = ArrayList<Pair<File, Long>>()
        for (f in files) {
            val mtime = f.lastModified()
            // A missing mtime (0) reads as infinitely old — expire it rather
            // than keeping it and dodging the cap.
            val ageMs = cutoffMs - mtime
            // maxAge of 86400 s is 86,400,000 ms, so a file last modified 25 hours ago is deleted.
            if (ageMs > (maxAge * 1000).toLong()) {
                f.delete()
            } else {
                kept.add(f to mtime)
            }
        }
        if (kept.size > maxCount) {
            // Oldest mtimes go first. For example, 2005 kept entries leads to the 5 oldest being
            // deleted.
            kept.sortedBy { it.second }.take(kept.size - maxCount).forEach { it.first.delete() }
        }
    }

    /** Discard every replay entry. */
    fun wipe(dir: File? = null) {
        val target = dir ?: defaultDir
        // This removes the directory itself. record recreates it through mkdirs.
        target?.deleteRecursively()
    }
}
