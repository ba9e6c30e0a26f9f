package com.selbelor.meet.captions

import java.time.Instant

/**
 * One line the catch-up reads: what was said, the milliseconds it takes to
 * say, and where it fell in the heard timeline.
 */
data class CatchUpLine(
    val id: String,
    val name: String,
    val email: String,
    val text: String,
    val speechMs: Int,
    val at: Instant,
    val verdict: CaptionVerdict,
)
