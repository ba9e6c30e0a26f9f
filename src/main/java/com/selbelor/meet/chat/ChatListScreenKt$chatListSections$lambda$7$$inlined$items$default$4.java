/*
 * Draws one conversation row of a lazy list section. The generic invoke unboxes scope, index,
 * composer and flags and forwards them to the typed overload. That overload works out which inputs
 * changed, then takes the ChatConversation at the index and renders it with
 * ChatListConversationItem, the shared row actions and an animateItem modifier.
 */
package com.selbelor.meet.chat;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.ui.Modifier;

import com.selbelor.meet.core.ChatConversation;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function4;

public final class ChatListScreenKt$chatListSections$lambda$7$$inlined$items$default$4 implements Function4 {
    final List $items;
    final ChatListRowActions $actions;

    public ChatListScreenKt$chatListSections$lambda$7$$inlined$items$default$4(List list, ChatListRowActions chatListRowActions) {
        this.$items = list;
        this.$actions = chatListRowActions;
    }

    @Override
    public Object invoke(Object lazyItemScope, Object num, Object composer, Object num2) {
        invoke((LazyItemScope) lazyItemScope, ((Number) num).intValue(), (Composer) composer, ((Number) num2).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope lazyItemScope, int i, Composer composer, int i2) {
        int i3;
        ComposerKt.sourceInformation(composer, "CN(it)179@8971L22:LazyDsl.kt#428nma");
        // When the caller has left the scope bits (mask 6) unset, the scope is compared with the
        // last composition: 4 marks it changed, 2 marks it the same.
        if ((i2 & 6) == 0) {
            i3 = i2 | (composer.changed(lazyItemScope) ? 4 : 2);
        } else {
            i3 = i2;
        }
        if ((i2 & 48) == 0) {
            i3 |= composer.changed(i) ? 32 : 16;
        }
        // Worked case: same scope (2), same index (16), caller bit 128 set and bit 1 clear give i3
        // & 147 == 146, so no input counts as changed and the composer may skip to the group end.
        if (composer.shouldExecute((i3 & 147) != 146, i3 & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, i3, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:179)");
            }
            ChatConversation item = (ChatConversation) this.$items.get(i);
            composer.startReplaceGroup(-413236988);
            ComposerKt.sourceInformation(composer, "CN(c)*596@28982L60:ChatListScreen.kt#8jlyf");
            ChatListScreenKt.ChatListConversationItem(item, this.$actions,
                    LazyItemScope.animateItem$default(lazyItemScope, (Modifier) Modifier.Companion, null, null, null, 7, null),
                    composer, ChatConversation.$stable, 0);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
                return;
            }
            return;
        }
        composer.skipToGroupEnd();
    }
}
