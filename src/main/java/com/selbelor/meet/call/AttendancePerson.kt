/*
 * Turns a loosely typed map into a person with attendance spans, returning null when the input is
 * not a map or carries no usable id.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.StageNumber

data class AttendancePerson(
    val id: String,
    val name: String,
    val org: String,
    val role: String,
    val joins: List<AttendanceSpan>,
) {
    /** Best display name, falling back to the raw principal id. */
    val shownName: String get() = name.ifEmpty { id }

    companion object {
        fun from(any: Any?): AttendancePerson? {
            val o = any as? Map<String, Any?> ?: return null
            // A non-empty principal wins over id, so principal "" with id "a7" gives "a7".
            val id = (o["principal"] as? String)?.takeIf { it.isNotEmpty() } ?: (o["id"] as? String) ?: ""
            if (id.isEmpty()) return null
            // org is either a map carrying a "label" or a plain string ("" when unknown).
            val orgRaw = o["org"]
            val org = when (orgRaw) {
                is Map<*, *> -> (orgRaw as Map<String, Any?>)["label"] as? String ?: ""
                else -> orgRaw as? String ?: ""
            }
            val joinsRaw = o["joins"] as? List<*> ?: emptyList<Any>()
            // Each join is a list of a start and an optional end; empty lists and spans without a
            // positive start are dropped.
            val joins = joinsRaw.mapNotNull { pair ->
                val p = pair as? List<*> ?: return@mapNotNull null
                if (p.isEmpty()) return@mapNotNull null
                val start = StageNumber.double(p[0])
                if (start <= 0) return@mapNotNull null
                AttendanceSpan(start, if (p.size > 1) StageNumber.optional(p[1]) else null)
            }
            // Role falls back to attendee, and name falls back to empty, which shownName then
            // replaces with the id.
            return AttendancePerson(id, o["name"] as? String ?: "", org, o["role"] as? String ?: "attendee", joins)
        }
    }
}
