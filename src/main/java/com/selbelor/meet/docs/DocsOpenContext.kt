/*
 * Mutable holder with defaults for base bytes, row keys, accepted entries, name maps, flags, a
 * counter, client ids and snapshot checks. Data-class equality compares base by array reference,
 * not by its contents.
 */
package com.selbelor.meet.docs

import com.selbelor.meet.chat.ChatDocAccepted
import com.selbelor.meet.chat.ChatDocRowKey
import com.selbelor.meet.chat.ChatDocSnapCheck

data class DocsOpenContext(
    var base: ByteArray? = null,
    var baseUpto: List<ChatDocRowKey> = emptyList(),
    var accepted: List<ChatDocAccepted> = emptyList(),
    var me: Map<String, String> = mapOf("device" to "", "name" to ""),
    var names: Map<String, String> = emptyMap(),
    var readOnly: Boolean = false,
    var missing: Boolean = false,
    var seenG: Long = 0L,
    var svClients: Set<Long> = emptySet(),
    var checks: List<ChatDocSnapCheck> = emptyList()
)
