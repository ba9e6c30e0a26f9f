/*
 * Gathers the docs count, size and timing caps as constants in one object; DocsLinkRules.ok reads
 * linkMax to refuse longer hrefs.
 */
package com.selbelor.meet.docs

// Docs limits, kept in one named table.
//
// stable: 0
object DocsLimits {
    // grid limits
    const val cols = 50
    const val rows = 5000
    const val cell = 2000
    const val name = 60
    const val options = 50
    const val titleMax = 200
    val colTypes = listOf("text", "person", "date", "checkbox", "select")

    // link rules
    const val linkMax = 2000

    const val snapEvery = 200L

    const val awareMs = 500L

    /**
     * Evaluates to 2,097,152.
     */
    const val listJSONMax = 2 * 1024 * 1024
    const val awareMax = 1024

    /**
     * Evaluates to 47,104.
     */
    const val partMax = 46 * 1024

    const val snapInlineMax = 60000

    /**
     * Evaluates to 8,388,608.
     */
    const val docMax = 8 * 1024 * 1024
    const val codeMax = 40
    const val unanswered = 20

    const val batchMs = 250L
}
