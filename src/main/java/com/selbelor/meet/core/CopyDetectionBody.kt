/*
 * Returns copies of request bodies with optional fields added, leaving the caller's map unchanged.
 */
package com.selbelor.meet.core

object CopyDetectionBody {
    fun join(body: Map<String, Any>, session: String, hubHosted: Boolean): Map<String, Any> {
        val copy = body.toMutableMap()
        // The session goes in only for joins that are not hub-hosted and have a non-empty session.
        if (!hubHosted && session.isNotEmpty()) copy["session"] = session
        return copy
    }

    fun hello(body: Map<String, Any>, resume: String): Map<String, Any> {
        val copy = body.toMutableMap()
        if (resume.isNotEmpty()) copy["resume"] = resume
        return copy
    }
}
