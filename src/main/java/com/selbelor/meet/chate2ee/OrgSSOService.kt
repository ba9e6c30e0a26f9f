package com.selbelor.meet.chate2ee

/** An SSO service entry: its serial and the organizations and domains it covers. */
data class OrgSSOService(val serial: String, val orgs: List<String>, val domains: List<String>)
