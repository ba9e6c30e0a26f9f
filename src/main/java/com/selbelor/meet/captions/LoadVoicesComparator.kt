package com.selbelor.meet.captions

// Orders voices by name using the given name comparator.
class LoadVoicesComparator(private val comparator: Comparator<String?>) : Comparator<ElevenVoice> {
    /**
     * The given comparator decides where null names sort.
     */
    override fun compare(o1: ElevenVoice, o2: ElevenVoice) = comparator.compare(o1.name, o2.name)
}
