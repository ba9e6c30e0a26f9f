/*
 * Builds a control state from a decoded map; a missing or empty presenter rejects the whole value,
 * an empty controller becomes null, and requests keep only non-empty strings.
 */
package com.selbelor.meet.core

data class ControlState(val presenter: String, val controller: String?, val requests: List<String>) {
    companion object {
        fun from(any: Any?): ControlState? {
            val m = dictOf(any) ?: return null
            val presenter = str(m, "presenter")
            if (presenter.isNullOrEmpty()) return null
            return ControlState(
                presenter,
                str(m, "controller")?.takeIf { it.isNotEmpty() },
                (m["requests"] as? List<*>).orEmpty().mapNotNull { it as? String }.filter { it.isNotEmpty() },
            )
        }
    }
}
