package com.selbelor.meet.chate2ee

/** One search hit. */
data class OrgAIHit(
    val cid: String,
    val mid: String,
    val ts: Double,
    val from: String,
    val text: String,
    val creator: String?,
)
