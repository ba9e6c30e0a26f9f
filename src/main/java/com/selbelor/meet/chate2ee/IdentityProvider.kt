package com.selbelor.meet.chate2ee

/** A configured identity provider. */
data class IdentityProvider(
    val org: String,
    val id: String,
    val kind: String,
    val cloud: String,
    val iss: String,
    val ssoSerial: String,
    val allowedDomains: List<String>,
)
