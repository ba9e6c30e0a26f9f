package com.selbelor.meet.captions

/** The platform audio device the captions bridge drives: mic capture, playout gain and the live input level. */
interface LucidAudioDevice {
    /** Receives captured mic frames. */
    var micListener: ((ShortArray, Int) -> Unit)?

    /** Live mic level. */
    val micLevel: Float

    /** Gain applied to playout. */
    var playoutGain: Float

    val captureSampleRate: Int

    fun setMeterWanted(wanted: Boolean)

    /** Whether the mic should be capturing. */
    fun setCaptureWanted(wanted: Boolean)

    companion object {
        // Volatile so a device assigned on one thread is seen by readers on other threads.
        @Volatile
        var shared: LucidAudioDevice? = null
    }
}
