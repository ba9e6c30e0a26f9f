package com.selbelor.meet.chat

import java.text.BreakIterator

// Counts user-perceived characters (grapheme clusters), not UTF-16 units.
internal fun String.characterCount(): Int {
    if (isEmpty()) return 0
    val iterator = BreakIterator.getCharacterInstance()
    iterator.setText(this)
    var count = 0
    while (iterator.next() != BreakIterator.DONE) count += 1
    return count
}
