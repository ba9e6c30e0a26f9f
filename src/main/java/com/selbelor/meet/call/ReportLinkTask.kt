/*
 * Suspends while reportLink runs and adds nothing else around it.
 */
package com.selbelor.meet.call

private suspend fun CallEngine.reportLinkTask() {
    reportLink()
}
