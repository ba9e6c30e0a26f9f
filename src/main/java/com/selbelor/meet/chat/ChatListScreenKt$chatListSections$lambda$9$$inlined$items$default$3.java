/*
 * Maps a row index to that row's content type: the element at the index in the captured list goes
 * to the captured content-type function, and its result is returned unchanged.
 */
package com.selbelor.meet.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ChatListScreenKt$chatListSections$lambda$9$$inlined$items$default$3 implements Function1 {
    final Function1 $contentType;
    final List $items;

    public ChatListScreenKt$chatListSections$lambda$9$$inlined$items$default$3(Function1 function1, List list) {
        this.$contentType = function1;
        this.$items = list;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int index) {
        return this.$contentType.invoke(this.$items.get(index));
    }
}
