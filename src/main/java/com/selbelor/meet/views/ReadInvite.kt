/*
 * Runs the given invite reader and returns its Invite.Read result.
 */
package com.selbelor.meet.views

import com.selbelor.meet.core.Invite

suspend fun readInvite(read: () -> Invite.Read): Invite.Read = read()
