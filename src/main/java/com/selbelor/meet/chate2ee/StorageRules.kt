package com.selbelor.meet.chate2ee

/**
 * The policy's storage clause. This device reads none of its fields and the policy keeps the
 * clause as it was signed, so only its shape is checked here: it must be an object.
 */
internal object StorageRules {
    @Suppress("UNUSED_PARAMETER")
    @Throws(OrgPolicyError::class)
    fun check(v: CJSON, terms: OrgSignerTerms, org: String, label: String) {
        if (!v.isObject) throw OrgPolicyError("storage must be an object")
    }
}
