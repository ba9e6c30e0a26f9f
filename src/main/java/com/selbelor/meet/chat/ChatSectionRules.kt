/*
 * Validates and edits lists of chat sections without changing them: each edit returns a new list
 * or throws MeetError.Message when a name or limit check fails. add allows up to 20 sections, and
 * move allows up to 500 keys across all of them. move removes a key from every section before it
 * appends it to the target, so each key ends up in one section.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.MeetError

import java.security.SecureRandom

object ChatSectionRules {
    const val maxSections = 20
    const val maxKeys = 500
    const val deleteWarning = "Its conversations go back to their usual sections."
    const val maxName = 40
    private val idPattern = Regex("^s-[0-9a-f]{8}$")
    private val random = SecureRandom()

    fun validID(id: String): Boolean = idPattern.matches(id)

    fun newID(taken: List<ChatSection>): String {
        val used = taken.map { it.id }.toSet()
        while (true) {
            // The mask gives the unsigned value, so -1 becomes ffffffff, and padding gives every
            // ID eight hex digits.
            val value = random.nextInt().toLong() and 0xFFFFFFFFL
            val candidate = "s-" + value.toString(16).padStart(8, '0')
            if (candidate !in used) return candidate
        }
    }

    fun cleanName(name: String): String? {
        val cleaned = chatTrim(name)
        // The limit counts code points, so 40 characters outside the BMP pass although their
        // UTF-16 length is 80.
        if (cleaned.isEmpty() || cleaned.codePointCount(0, cleaned.length) > maxName) return null
        return cleaned
    }

    fun section(conv: String, sections: List<ChatSection>): ChatSection? =
        sections.firstOrNull { conv in it.convs }

    fun keyCount(sections: List<ChatSection>): Int =
        sections.sumOf { it.convs.size }

    fun add(sections: List<ChatSection>, name: String, conv: String?): List<ChatSection> {
        val trimmedName = cleanName(name) ?: throw MeetError.Message("A section name is 1 to 40 characters.")
        if (sections.size >= maxSections) throw MeetError.Message("You can have up to 20 sections.")
        val section = ChatSection(id = newID(sections), name = trimmedName, convs = emptyList())
        val next = sections + section
        if (conv == null) return next
        // If move throws on the key limit, the new section is lost too.
        return move(next, conv, section.id)
    }

    fun move(sections: List<ChatSection>, conv: String, to: String): List<ChatSection> {
        if (!com.selbelor.meet.chat.ChatNotifyRules.validKey(conv)) return sections
        if (sections.none { it.id == to }) return sections

        val stripped = remove(sections, conv)
        // The count is taken after the key is removed, so re-filing a key already in a section is
        // not counted twice.
        if (keyCount(stripped) >= maxKeys) {
            throw MeetError.Message("Sections can hold up to 500 conversations in all.")
        }
        return stripped.map { section ->
            if (section.id == to) section.copy(convs = section.convs + conv) else section
        }
    }

    fun remove(sections: List<ChatSection>, conv: String): List<ChatSection> =
        sections.map { section -> section.copy(convs = section.convs.filter { it != conv }) }

    fun rename(sections: List<ChatSection>, id: String, to: String): List<ChatSection> {
        val trimmedName = cleanName(to) ?: throw MeetError.Message("A section name is 1 to 40 characters.")
        return sections.map { section ->
            if (section.id == id) section.copy(name = trimmedName) else section.copy()
        }
    }

    fun shift(sections: List<ChatSection>, id: String, by: Int): List<ChatSection> {
        val from = sections.indexOfFirst { it.id == id }
        if (from < 0) return sections
        val to = from + by
        if (to !in sections.indices) return sections
        val next = sections.toMutableList()
        // This swaps neighbours rather than inserting. shift(id at index 2, by 1) exchanges
        // indices 2 and 3.
        next[from] = next[to].also { next[to] = next[from] }
        return next
    }

    fun delete(sections: List<ChatSection>, id: String): List<ChatSection> =
        sections.filter { it.id != id }
}
