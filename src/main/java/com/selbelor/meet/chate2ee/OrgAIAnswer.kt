package com.selbelor.meet.chate2ee

/**
 * An answer from the organization's AI. It carries the answer text, the [OrgAISnippet]s it cites,
 * a [chip] label, and a [reason].
 */
public data class OrgAIAnswer(
    var text: String = "",
    var cites: List<OrgAISnippet> = emptyList(),
    var chip: String = "",
    var reason: String = "",
)
