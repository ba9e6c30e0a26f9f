/*
 * Lists eleven named sheet kinds; declaration order fixes each value's ordinal.
 */
package com.selbelor.meet.callui

enum class CallSheet { chat, people, invite, react, breakout, poll, notes, attendance, background, keypad, phoneAdd }
