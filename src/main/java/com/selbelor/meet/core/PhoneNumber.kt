package com.selbelor.meet.core

/**
 * Phone-number handling for the dialer: E.164 validation, local-entry normalization and display
 * formatting.
 */
object PhoneNumber {
    /** Strict E.164: `+`, a non-zero country digit, then 6-14 more digits. */
    private val e164 = Regex("^\\+[1-9][0-9]{6,14}$")

    /**
     * Two-digit country calling codes, used to infer the calling code of an E.164 number.
     */
    private val twoDigit = setOf(
        "20", "27", "30", "31", "32", "33", "34", "36", "39", "40", "41", "43", "44", "45", "46", "47", "48", "49",
        "51", "52", "53", "54", "55", "56", "57", "58", "60", "61", "62", "63", "64", "65", "66", "81", "82", "84",
        "86", "90", "91", "92", "93", "94", "95", "98",
    )

    /**
     * Whether a string is a well-formed E.164 number: `+`, then a non-zero leading
     * country digit, then 6-14 more digits (7-15 digits total).
     */
    fun valid(s: String): Boolean = e164.matches(s)

    /**
     * Display form for an E.164 number: `+1 NXX NXX XXXX` for ten-digit +1 numbers,
     * `+<cc> <rest>` otherwise. Anything that isn't E.164 is returned unchanged.
     */
    fun format(number: String): String {
        val country = countryCode(number) ?: return number
        // For +442079460000, country is 44, rest is 2079460000 and the result is "+44 2079460000".
        val rest = number.substring(country.length + 1)
        // NANP: +1NXXNXXXXXX → +1 NXX NXX XXXX
        if (country == "1" && rest.length == 10) {
            val area = rest.substring(0, 3)
            val mid = rest.substring(3, 6)
            val tail = rest.substring(6)
            return "+1 $area $mid $tail"
        }
        return "+$country $rest"
    }

    /**
     * Canonicalize one dialer value from strict E.164 or local entry, using the country of [line] for
     * numbers without an international prefix. Returns null for any malformed value.
     */
    fun normalize(input: String, line: String?): String? {
        val raw = input.trim()
        // Only digits and the listed separators are accepted. Letters make the value malformed.
        if (raw.isEmpty() || raw.any { !digit(it) && it !in " +-.()/\u00A0" }) {
            return null
        }
        // A '+' is only allowed as the first character.
        if (raw.lastIndexOf('+') > 0) return null

        val digits = raw.filter(::digit)
        if (digits.isEmpty()) return null

        val e164 = when {
            raw.startsWith("+") -> "+$digits"
            // The 00 international prefix is handled: 0049301234567 becomes +49301234567.
            digits.startsWith("00") -> "+${digits.drop(2)}"
            else -> {
                // Local entry needs a valid line to supply the country. Without one, the value is
                // rejected.
                val country = line?.let(::countryCode) ?: return null
                // For a +44 line, 020 7946 0000 becomes +442079460000.
                when {
                    // 011 acts as the international prefix: 011442079460000 becomes +442079460000.
                    country == "1" && digits.startsWith("011") -> "+${digits.drop(3)}"
                    country == "1" && digits.length == 10 -> "+1$digits"
                    country == "1" && digits.length == 11 && digits.startsWith("1") -> "+$digits"
                    // Any other local length is rejected for a +1 line.
                    country == "1" -> return null
                    // Italian numbers keep their leading zero.
                    country == "39" -> "+39$digits"
                    // Otherwise drop a national trunk zero.
                    else -> "+$country${digits.removePrefix("0")}"
                }
            }
        }
        // The final E.164 check rejects results that are too short or too long from every branch.
        return e164.takeIf(::valid)
    }

    /** The calling-code digits in order, or null for a non-E.164 number. */
    fun countryCode(number: String): String? {
        if (!valid(number)) return null
        val body = number.drop(1)
        // +1 and +7 are single-digit codes; known two-digit codes come from the table; the rest take three.
        return when {
            body[0] == '1' || body[0] == '7' -> body.take(1)
            // A code outside the table takes three digits: +3531234567 gives 353.
            body.take(2) in twoDigit -> body.take(2)
            else -> body.take(3)
        }
    }

    private fun digit(c: Char): Boolean = c in '0'..'9'
}
