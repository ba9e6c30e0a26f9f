package com.selbelor.meet.watch

/**
 * Pure so it can be tested without Compose: the lines the Settings screen shows for the watch, decided from data.
 */
object WatchSettingsWords {
    const val title = "Watch"
    const val on = "On"
    const val notPaired = "No watch is paired with this phone."
    const val notInstalled = "Lucid is not installed on your watch."

    fun lines(gate: WatchGate.Result?, paired: Boolean, installed: Boolean): List<String> {
        val lines = mutableListOf<String>()
        // A null gate adds no line. Otherwise the gate's line always comes first.
        if (gate != null) lines.add(if (gate.isOn) on else gate.reason)

        // With no watch paired, the install line is left out, so at most one of the two appears.
        if (!paired) {
            lines.add(notPaired)
            return lines
        }
        if (!installed) lines.add(notInstalled)
        return lines
    }
}
