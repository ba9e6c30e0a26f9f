/*
 * One relay endpoint; relay turns it into connection settings, and key identifies it, falling back
 * to server for enrollment nodes whose id is empty.
 */
package com.selbelor.meet.core

data class RelayNode(
    val id: String,
    val server: String,
    val port: Int,
    val address: String,
    val region: String,
    val priority: Int,
) {
    val relay: RelaySettings
        get() = RelaySettings(server, port, address)

    val key: String
        get() = id.ifEmpty { server }

    companion object {
        fun enrollment(relay: RelaySettings): RelayNode =
            RelayNode(id = "", server = relay.server, port = relay.port, address = relay.address, region = "", priority = 0)
    }
}
