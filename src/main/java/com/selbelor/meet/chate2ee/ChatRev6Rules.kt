package com.selbelor.meet.chate2ee

/** Rev-6 rules layered over ChatRules: kindAllowed, the AI sender gate and the
 *  destination/payload rules for who may send what where. */
object ChatRev6Rules {
    /**
     * Archive members never pass. On AI cids the sender must also pass aiSenderOK, and delete may
     * only target the sender's own AI answer. Other cids pass once kindAllowed holds.
     */
    fun aiAllowed(cid: String, from: String, kind: ChatKind, targetKind: ChatKind?, targetAuthor: String?): Boolean {
        if (ChatMemberKind.of(from) == ChatMemberKind.archive) return false
        if (!ChatE2EE.kindAllowed(cid, kind)) return false
        if (ChatE2EE.isAiCid(cid)) {
            if (!ChatE2EE.aiSenderOK(cid, from)) return false
            // on an AI chat, delete only targets an AI answer by its own author
            if (kind == ChatKind.delete) return targetKind == ChatKind.ai && targetAuthor == from
        }
        return true
    }

    fun allowed(cid: String, from: String, kind: ChatKind, payload: CJSON): Boolean {
        val mk = ChatMemberKind.of(from)
        val dest = ChatAppPayload.cidKind(cid)
        if (mk == ChatMemberKind.archive) return false
        if (!ChatE2EE.kindAllowed(cid, kind)) return false
        // Unlike aiAllowed, this checks aiSenderOK on every cid, not only AI ones.
        if (!ChatE2EE.aiSenderOK(cid, from)) return false
        // Rooms take only person members, and never document kinds.
        if (dest == "room" && (mk != ChatMemberKind.person || kind.isDocument())) return false
        if (kind == ChatKind.wf && dest != "dm") return false
        if (kind == ChatKind.post) {
            // posts carrying mf/cmd are dm-only
            if ((payload.get("mf") != null || payload.get("cmd") != null) && dest != "dm") return false
            // posts carrying used_by/wfs may only come from app members
            if ((payload.get("used_by") != null || payload.get("wfs") != null)
                && mk != ChatMemberKind.app) return false
        }
        return true
    }
}
