package com.selbelor.meet.chat

/** The five tabs: Activity/Chat/Calendar/Calls/You. */
enum class ChatTab { activity, chat, calendar, calls, you }
