/*
 * Holds numeric bounds shared by chat parsing, such as the file size cap.
 */
package com.selbelor.meet.core

/** Shared chat limits. */
object ChatLimits {
    const val fileSize = 8_589_934_592L
    const val exact = 9_007_199_254_740_992L
    const val count = Int.MAX_VALUE.toLong()
}
