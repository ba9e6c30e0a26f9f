/*
 * Maps a row index to that row's key by reading the element at the index from the captured list
 * and passing it to the captured key function.
 */
package com.selbelor.meet.chat;

import java.util.List;

import kotlin.jvm.functions.Function1;

public final class ChatListScreenKt$chatListSections$lambda$7$$inlined$items$default$2 implements Function1 {
    final Function1 $key;
    final List $items;

    public ChatListScreenKt$chatListSections$lambda$7$$inlined$items$default$2(Function1 function1, List list) {
        this.$key = function1;
        this.$items = list;
    }

    @Override
    public Object invoke(Object index) {
        return invoke(((Number) index).intValue());
    }

    public final Object invoke(int index) {
        // An index outside the captured list makes get throw IndexOutOfBoundsException before the
        // key function runs.
        return this.$key.invoke(this.$items.get(index));
    }
}
