package com.selbelor.meet.core

import com.selbelor.meet.chate2ee.IdentityRules
import com.selbelor.meet.chate2ee.OrgPolicyRules
import com.selbelor.meet.chate2ee.OrgSignerTerms

// An identity provider offered for sign-in, read from an answer's
// "providers" list.
data class SSOProvider(
    val id: String,      // the provider's slug
    val name: String,    // the provider's label
    val kind: String,    // e.g. "saml"
) {
    /** How it reads in prose: the shared name for a known kind,
        the label for SAML and anything unknown. */
    val word: String get() =
        if (kind == "saml") name
        else IdentityRules.providerNames[kind] ?: name

    /** The sign-in button's text. */
    val signInWords: String get() = "Sign in with $word"

    companion object {
        const val listMax = 64
        const val nameMax = 64

        fun list(answer: Map<String, Any?>): List<SSOProvider> {
            // A missing or non-list "providers" value yields an empty list, not an error.
            val raw = answer["providers"] as? List<*> ?: return emptyList()
            val out = mutableListOf<SSOProvider>()
            // Only the first 64 entries are examined, so skipped entries still use up the limit.
            for (o in raw.take(listMax)) {
                val map = o as? Map<*, *> ?: continue
                val id = str(map, "id") ?: continue    // optional properties may be absent
                val name = str(map, "name") ?: continue
                val kind = str(map, "kind") ?: continue
                // Empty names are rejected before the length and printable checks.
                if (!OrgPolicyRules.isName(id) || name.isEmpty()) continue
                // Counts code points: 64 emoji pass though their String length is 128.
                if (name.codePointCount(0, name.length) > nameMax) continue
                if (!OrgPolicyRules.printable(name)) continue
                if (kind !in OrgSignerTerms.providerKinds) continue
                if (out.any { it.id == id }) continue    // duplicate slug drops the later one
                out.add(SSOProvider(id, name, kind))
            }
            return out
        }
    }
}
