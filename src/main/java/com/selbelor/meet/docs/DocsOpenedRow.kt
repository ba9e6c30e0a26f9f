/*
 * Holds a verified flag with an optional envelope and payload.
 */
package com.selbelor.meet.docs

import com.selbelor.meet.chate2ee.CJSON
import com.selbelor.meet.chate2ee.ChatEnvelope

class DocsOpenedRow(
    val verified: Boolean,
    val env: ChatEnvelope?,
    val payload: CJSON?
)
