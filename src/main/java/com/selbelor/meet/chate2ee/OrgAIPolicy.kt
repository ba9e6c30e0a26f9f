/*
 * A mutable data class holds an organization's AI policy: class lists, model rules, budgets and
 * deadlines, plus nested credential, model and embedding settings. Its methods rank classes by
 * their position in classes, pick the top-ranked class, and choose a deadline from the key that
 * AIAdmission.deadlineKey returns.
 */
package com.selbelor.meet.chate2ee

data class OrgAIPolicy(
    var enabled: Boolean,
    var groups: List<String>,
    var order: List<String>,
    var classes: List<String>,
    var cuiClasses: List<String>,
    var defaultClass: String,
    var frontierClasses: List<String>,
    var redactForFrontier: List<String>,
    var access: String,
    var personal: Personal?,
    var models: Models,
    var allowDigests: List<String>,
    var embedding: Embedding?,
    var deadlineSearchMs: Long,
    var deadlineCatchUpMs: Long,
    var budgetMonthUSD: Long,
    var budgetUserDayUSD: Long,
    var orgIndex: Boolean,
    var mapSHA256: String,
) {
    data class Personal(
        var apiKeys: Boolean, var oauth: Boolean, var providers: List<String>,
        var classes: List<String>, var plans: String,
    )
    data class Models(
        var asksageOnly: Boolean = false, var allowed: List<String> = emptyList(),
        var denied: List<String> = emptyList(), var lock: Boolean = false,
    )
    data class Embedding(var model: String, var digest: String, var dims: Long)

    /**
     * Rank is the index in classes, so later entries rank higher: with classes [a, b, c],
     * rank("c") is 2; an unlisted class gets -1 and ranks below every listed one.
     */
    fun rank(cls: String): Int = classes.indexOf(cls)
    // Highest-ranked class in the list; defaultClass when the list is empty.
    fun highest(list: List<String>): String = list.maxByOrNull { rank(it) } ?: defaultClass
    /**
     * Only the key "search" selects deadlineSearchMs; any other key falls back to
     * deadlineCatchUpMs.
     */
    fun deadlineMs(activity: String): Long =
        if (AIAdmission.deadlineKey(activity) == "search") deadlineSearchMs else deadlineCatchUpMs
}
