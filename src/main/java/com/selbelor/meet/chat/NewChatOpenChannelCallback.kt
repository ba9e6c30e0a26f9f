/*
 * Binds one channel to an opening callback, giving a no-argument action that passes it along.
 */
package com.selbelor.meet.chat

import com.selbelor.meet.core.ChatChannel

private class NewChatOpenChannelCallback(
    private val openChannel: (ChatChannel) -> Unit,
    private val channel: ChatChannel,
) : () -> Unit {

    override fun invoke() {
        openChannel(channel)
    }
}
