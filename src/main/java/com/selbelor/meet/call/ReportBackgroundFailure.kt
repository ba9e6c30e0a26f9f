/*
 * Announces a team background failure on the shared stage, using its current org label.
 */
package com.selbelor.meet.call

internal fun reportBackgroundFailure() {
    val shared = CallStage.shared
    shared.say(CallTeamBackground.failed(shared.orgLabel.value))
}
