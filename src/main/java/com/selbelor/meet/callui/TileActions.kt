package com.selbelor.meet.callui

/**
 * Per-tile call actions, so each tile can render a pin button and highlight who is
 * presenting — identical for mesh and SFU calls.
 */
internal class TileActions(
    val togglePin: (String?) -> Unit,
    val pinned: String?,
    val presenterPeer: String?,
)
