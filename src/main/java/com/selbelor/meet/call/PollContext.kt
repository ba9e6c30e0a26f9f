package com.selbelor.meet.call

/** Sends one poll request through [CallEngine.post]. */
internal suspend fun CallEngine.pollPost(
    path: String,
    map: Map<String, Any?>,
) = post(path, map)
