package com.selbelor.meet.core

import kotlinx.serialization.Serializable

/**
 * Куда подключаться.
 */
@Serializable
data class RelaySettings(
    var server: String,  // имя узла
    var port: Int,
    var address: String, // IP узла; пусто → адрес = server
) {
    /** На какой адрес фактически открывается подключение. */
    val connectHost: String get() = address.ifEmpty { server }
}
