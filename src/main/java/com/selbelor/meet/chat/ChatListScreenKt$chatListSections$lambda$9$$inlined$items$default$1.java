/*
 * Supplies the content type for every row of one list section; the shared INSTANCE holds no state,
 * so one object serves all rows.
 */
package com.selbelor.meet.chat;

import kotlin.jvm.functions.Function1;

public final class ChatListScreenKt$chatListSections$lambda$9$$inlined$items$default$1 implements Function1 {
    public static final ChatListScreenKt$chatListSections$lambda$9$$inlined$items$default$1 INSTANCE = new ChatListScreenKt$chatListSections$lambda$9$$inlined$items$default$1();

    // Default content type: null for every item.
    @Override
    public final Void invoke(Object t) {
        return null;
    }
}
