/*
 * Wraps reopenSealedLines as a task with no arguments or result.
 */
package com.selbelor.meet.call

private fun CallEngine.reopenSealedLinesTask() {
    reopenSealedLines()
}
