package com.selbelor.meet.chat

import java.security.MessageDigest
import java.util.Locale

// Every "should we translate?" decision is pure logic lifted out of the
// view so it is unit-testable without the UI (language compare, what to
// translate / what to cache, the translated-from label). Plain `java.util`
// types only.
object ChatTranslateRules {
    // Only worth translating when the message has enough letters,
    // the detector is confident, and it isn't already the target language.
    const val minLetters = 12
    /**
     * offers compares with `<`, so a confidence of exactly 0.8 still qualifies.
     */
    const val minConfidence = 0.8
    // Failure placeholder.
    const val failed = "This message could not be translated."
    // Cache bound (oldest evicted first).
    const val cacheMax = 2000

    // Fallback target when Settings has no override: the base code of the
    // first preferred language, else "en".
    fun appLanguage(preferred: List<String>): String =
        preferred.firstOrNull()?.let(::baseLanguage) ?: "en"

    // The language to translate into: the Settings override, else the device's.
    fun target(setting: String, preferred: List<String>): String =
        if (setting.isEmpty()) appLanguage(preferred) else setting

    // Reduce a raw identifier to the bare base used for comparison.
    // Strips region/script subtags (`en-US` -> `en`, `pt-BR` -> `pt`) but keeps
    // Chinese script-disambiguated (`zh-Hans-CN` -> `zh-Hans`, `zh-Hant-TW` ->
    // `zh-Hant`) — collapsing them to bare `zh` would false-equate Simplified
    // and Traditional.
    fun baseLanguage(identifier: String): String {
        // Both '-' and '_' separate subtags, so `en_US` and `en-US` reduce alike; empty pieces
        // from doubled or edge separators are dropped.
        val parts = identifier.split('-', '_').filter { it.isNotEmpty() }
        // An empty or separator-only identifier is returned unchanged.
        val base = parts.firstOrNull() ?: return identifier
        val lower = base.lowercase()
        if (lower == "zh") {
            // The first four-letter alphabetic subtag is taken as the script and title-cased
            // (`zh_hant_tw` -> `zh-Hant`); without one, bare `zh` falls through.
            parts.drop(1).firstOrNull { it.length == 4 && it.all(Char::isLetter) }
                ?.let { return "zh-" + it.lowercase().replaceFirstChar { c -> c.uppercase() } }
        }
        return lower
    }

    // Whether two languages are effectively the same. Exact base match, plus
    // the CJK rule: bare `zh` counts as the same as any `zh-*` script.
    fun sameLanguage(a: String, b: String): Boolean {
        val x = baseLanguage(a)
        val y = baseLanguage(b)
        if (x == y) return true
        // Two explicit scripts (`zh-Hans` vs `zh-Hant`) still differ; only bare `zh` matches
        // either.
        return (x == "zh" && y.startsWith("zh")) || (y == "zh" && x.startsWith("zh"))
    }

    // Letters and combining marks count towards minLetters.
    private fun isLetter(cp: Int): Boolean =
        when (Character.getType(cp).toByte()) {
            Character.UPPERCASE_LETTER,
            Character.LOWERCASE_LETTER,
            Character.TITLECASE_LETTER,
            Character.MODIFIER_LETTER,
            Character.OTHER_LETTER,
            Character.NON_SPACING_MARK,
            Character.ENCLOSING_MARK,
            Character.COMBINING_SPACING_MARK,
            -> true
            else -> false
        }

    // Whether a message gets a Translate affordance.
    fun offers(enabled: Boolean, text: String, detected: String?, confidence: Double, target: String): Boolean {
        // Cheap checks run before the text is scanned.
        if (!enabled || detected == null || confidence < minConfidence) return false
        // Counts code points, so a letter outside the BMP counts once; digits, spaces, punctuation
        // and emoji never count.
        val letters = text.codePoints().filter { isLetter(it) }.count()
        if (letters < minLetters) return false
        return !sameLanguage(detected, target)
    }

    // Cache key: message ID + a digest of the exact original, so an edited
    // message never serves a stale translation.
    fun cacheKey(id: String, text: String): String {
        // Only the first 8 digest bytes are kept, so a key is `id|` followed by 16 hex digits.
        val digest = MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8))
        return id + "|" + digest.take(8).joinToString("") { "%02x".format(it) }
    }

    // A human-readable name for a BCP-47 code ("de" -> "German"; "zh-Hant" ->
    // "Chinese, Traditional"). Reduced to the base first so a regional tag
    // still names cleanly; falls back to the identifier when no name is known.
    fun languageName(identifier: String, locale: Locale = Locale.getDefault()): String {
        val t = Locale.forLanguageTag(baseLanguage(identifier))
        val name = t.getDisplayLanguage(locale)
        // Locale echoes the code back when it has no name; both that and an empty name fall back
        // to the caller's raw identifier, not the reduced base.
        if (name.isEmpty() || name.equals(t.language, ignoreCase = true)) return identifier
        val script = t.getDisplayScript(locale)
        // The script name is appended only when the tag carried a script, so `de` yields just the
        // language name.
        return if (t.script.isNotEmpty() && script.isNotEmpty()) "$name, $script" else name
    }

    // The provenance label shown beneath a translated row, named in the
    // given locale.
    fun label(from: String, locale: Locale = Locale.getDefault()): String =
        "Translated from " + languageName(from, locale)

    // cacheMax bound: the oldest entries are evicted first (`order` is
    // oldest-first). `drop` lists the keys to delete; `keep` is what survives.
    data class Trimmed(val keep: List<String>, val drop: List<String>)

    /**
     * With max 2000 and 2005 keys, the first 5 go to drop and the last 2000 to keep. A negative
     * max makes takeLast throw.
     */
    fun trimmed(order: List<String>, max: Int = cacheMax): Trimmed =
        if (order.size <= max) Trimmed(order, emptyList())
        else Trimmed(order.takeLast(max), order.take(order.size - max))
}
