package com.selbelor.meet.call

/**
 * Thin wrapper that hands path and query straight to get and returns its map.
 */
internal suspend fun CallEngine.pollGet(path: String, query: Map<String, String>): Map<String, Any?> =
    get(path, query)
