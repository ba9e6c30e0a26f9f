package com.selbelor.meet.chate2ee

/** Builds the share payloads for restored items, skipping items that yield none. */
internal class ChatE2EEServiceRestoreSendShares(
    private val items: List<ChatRestore.Item>,
    private val service: ChatE2EEService,
    private val bundle: ChatBundle,
) {
    /**
     * Null shareItem results are dropped, so the output can be shorter than items and indices
     * won't align.
     */
    suspend operator fun invoke(): List<Map<String, Any?>> =
        items.mapNotNull { i ->
            service.shareItem(i.cid, i.p, i.d, i.e, i.key, bundle)
        }
}
