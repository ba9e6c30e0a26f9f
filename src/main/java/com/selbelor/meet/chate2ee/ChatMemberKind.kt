package com.selbelor.meet.chate2ee

// ===========================================================================
// A member is classified by the localpart@apps.<domain> convention only.
// ===========================================================================
enum class ChatMemberKind {
    person, app, archive;

    val rawValue: String get() = name

    companion object {
        fun of(principal: String): ChatMemberKind {
            val at = principal.lastIndexOf('@')
            if (at < 0) return person
            val localpart = principal.substring(0, at)
            val domain = principal.substring(at + 1)
            if (!domain.startsWith("apps.")) return person
            return if (localpart == "archive") ChatMemberKind.archive else ChatMemberKind.app
        }

        // The domain a service principal (`@apps.<domain>`) speaks for; null for persons.
        fun serviceDomain(principal: String): String? {
            val at = principal.lastIndexOf('@')
            if (of(principal) == person || at < 0) return null
            val domain = principal.substring(at + 1)
            return domain.drop(5)  // past "apps."
        }
    }
}
