/*
 * Holds one breakout room and parses it from an untyped map, returning null when the id is missing
 * or empty.
 */
package com.selbelor.meet.core

// Salles de « petits groupes » : { id, name, members[] }.
data class BreakoutRoom(val id: String, val name: String, val members: List<String>) {
    companion object {
        fun from(any: Any?): BreakoutRoom? {
            val d = dictOf(any) ?: return null
            val id = str(d, "id"); if (id.isNullOrEmpty()) return null
            // Name falls back to the id, and missing members give an empty list.
            val name = str(d, "name") ?: id
            return BreakoutRoom(id, name, strings(d, "members") ?: emptyList())
        }
    }
}
