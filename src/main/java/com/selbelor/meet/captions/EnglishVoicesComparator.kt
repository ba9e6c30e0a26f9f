/*
 * Gives englishVoices a fixed order, so a hashed index keeps choosing the same voice.
 */
package com.selbelor.meet.captions

import android.speech.tts.Voice
import kotlin.comparisons.compareValues

// Orders voices by name.
class EnglishVoicesComparator : Comparator<Voice> {
    override fun compare(o1: Voice, o2: Voice) = compareValues(o1.name, o2.name)
}
