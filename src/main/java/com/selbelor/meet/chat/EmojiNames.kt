package com.selbelor.meet.chat

/**
 * The human label for a reaction emoji: what a screen reader should say for it, and what the
 * reaction labels are built from.
 */
object EmojiNames {
    // Names for the common reactions.
    val short: Map<String, String> = mapOf(
        "👍" to "thumbs up",
        "❤️" to "red heart",
        "😂" to "tears of joy",
        "👏" to "clapping",
        "😮" to "surprised",
        "🎉" to "party popper",
        "😢" to "crying",
        "😆" to "laughing",
        "😠" to "angry",
        "🙏" to "folded hands",
        "🔥" to "fire",
        "✅" to "check mark button",
        "👀" to "eyes",
        "💯" to "hundred points",
    )

    /**
     * The name of anything someone might react with. Known emoji get their short names; a
     * colon-shortcode such as ":party_popper:" (lowercase letters, digits, '_' and '-') is stripped
     * to its words; anything else is just "emoji".
     */
    fun name(emoji: String): String {
        // A known emoji wins before any shortcode parsing, so a listed key is never treated as a
        // shortcode.
        short[emoji]?.let { return it }
        // Requiring length 4 also keeps a lone ":" from reaching substring(1, 0), which would
        // throw.
        if (emoji.length < 4 || !emoji.startsWith(":") || !emoji.endsWith(":")) return "emoji"
        val inner = emoji.substring(1, emoji.length - 1)
        if (inner.length !in 2..32 || !inner.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' }) return "emoji"
        // Empty pieces are dropped, so ":new-york__city:" becomes "new york city".
        return inner.split('_', '-').filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * The name with a capital first letter, for a control that shows it; [name] stays lowercase
     * because it is built into sentences.
     */
    fun label(emoji: String): String = name(emoji).replaceFirstChar { it.uppercase() }

    /** The accessibility label for a button that adds [emoji]. */
    fun reactWith(emoji: String): String = "React with ${name(emoji)}"

    /** "Thumbs up, 2: Alex, you" (others first by name, then "you", after the count), for a reaction chip a reader can navigate to. */
    fun countLabel(
        emoji: String,
        people: List<String>,
        me: String,
        name: (String) -> String,
    ): String {
        // Others keep their order in [people]; nothing here sorts them.
        val others = people.filter { it != me }.map(name)
        // "you" is added only when [me] is in the list, and always last.
        val names = others + if (people.contains(me)) listOf("you") else emptyList()
        // The count is people.size, so it includes [me] and any repeats.
        return "${label(emoji)}, ${people.size}: ${names.joinToString(", ")}"
    }
}
