package com.selbelor.meet.core

/** A dialable text address: a phone number, or a short code (3–8 digits). */
object SmsNumber {
    /**
     * Anchored, so only a string of 3 to 8 digits and nothing else matches.
     */
    private val shortCode = Regex("""^[0-9]{3,8}$""")

    fun isShortCode(s: String) = s.matches(shortCode)

    fun valid(s: String) = PhoneNumber.valid(s) || isShortCode(s)

    /** Short codes of up to 6 digits pass as-is; longer ones are tried as phone numbers first. */
    fun normalize(input: String, line: String?): String? {
        val code = input.trim()
        // E.g. "12345" is kept as-is, while "1234567" is first tried as a phone number and only
        // kept as a short code if that fails.
        if (isShortCode(code) && code.length <= 6) return code
        return PhoneNumber.normalize(code, line) ?: if (isShortCode(code)) code else null
    }

    fun format(number: String) = PhoneNumber.format(number)
}
