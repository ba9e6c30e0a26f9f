package com.selbelor.meet.chate2ee

/** A provider entry of an identity rule: its id, issuer and values. */
data class IdentityRuleProvider(val id: String, val iss: String, val phrValues: List<String> = emptyList())
