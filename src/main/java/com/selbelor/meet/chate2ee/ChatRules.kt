package com.selbelor.meet.chate2ee

object ChatRules {
    /** Members only; edit/close are author-only; delete is by the author or an admin;
     *  every other kind is open to every member. */
    fun maySend(
        kind: ChatKind,
        from: String,
        isMember: Boolean,
        isAdmin: Boolean,
        targetAuthor: String?,
    ): Boolean {
        if (!isMember) return false
        // The when has no else, so adding a ChatKind forces a choice here at compile time.
        return when (kind) {
            ChatKind.post, ChatKind.react, ChatKind.vote, ChatKind.pin,
            ChatKind.doc, ChatKind.docsnap, ChatKind.docaware, ChatKind.wf, ChatKind.ai -> true
            // A null targetAuthor never equals from, so an unknown target is refused.
            ChatKind.edit, ChatKind.close -> targetAuthor == from
            ChatKind.delete -> targetAuthor == from || isAdmin
        }
    }
}
