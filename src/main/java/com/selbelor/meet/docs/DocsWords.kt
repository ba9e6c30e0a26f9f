package com.selbelor.meet.docs

/** Words the list forms show. */
object DocsWords {
    /** A select column holds at most [DocsLimits.options] choices. */
    const val choicesMax = "Use at most ${DocsLimits.options} choices."
}
