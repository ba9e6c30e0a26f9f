package com.selbelor.meet.chate2ee

/** One device or retention archive that can open everything this device sealed. */
data class ChatReaderInfo(
    val principal: String,
    val kind: ChatMemberKind,
    val name: String,
    val orgLabel: String,
    val host: String,
    val since: Double,
    val linked: Boolean,
) {
    /** Identity of the reader: its principal. */
    val id: String get() = principal

    /** PC-1 display name. */
    val display: String get() = ChatPC1Words.readerName(kind, name, orgLabel)

    /**
     * Only the archive kind reads as "Archive"; every other kind is shown as "App".
     */
    val kindWord: String get() = if (kind == ChatMemberKind.archive) "Archive" else "App"
}
