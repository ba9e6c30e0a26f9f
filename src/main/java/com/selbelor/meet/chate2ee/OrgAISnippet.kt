package com.selbelor.meet.chate2ee

// One snippet handed to the org AI request.
data class OrgAISnippet(
    var id: String,
    var cid: String,
    var mid: String,
    var ts: Double,
    var from: String,
    var cls: String,
    var text: String,
)
