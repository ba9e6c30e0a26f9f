/*
 * Lists the four verdicts a CatchUpLine carries for its caption.
 */
package com.selbelor.meet.captions

enum class CaptionVerdict { pending, live, spoken, missed }
