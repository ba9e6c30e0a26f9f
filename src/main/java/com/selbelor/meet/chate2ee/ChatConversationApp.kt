/*
 * Pairs a principal and organization with an org policy app and link flag.
 */
package com.selbelor.meet.chate2ee

data class ChatConversationApp(
    val principal: String,
    val org: String,
    val orgLabel: String,
    val app: OrgPolicyApp,
    val linked: Boolean
)
