/*
 * Runs the caption service's check, stores the returned report, then clears the checking flag.
 */
package com.selbelor.meet.captions

import androidx.compose.runtime.MutableState

suspend fun checkMicrophone(
    captions: CaptionService,
    checkReport: MutableState<String>,
    checking: MutableState<Boolean>,
) {
    val report = captions.check()
    checkReport.value = report
    checking.value = false
}
