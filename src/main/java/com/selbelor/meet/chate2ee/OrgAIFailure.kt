/*
 * Exception whose message is required and exposed as a non-null property.
 */
package com.selbelor.meet.chate2ee

class OrgAIFailure(override val message: String) : Exception(message)
