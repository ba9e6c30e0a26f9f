/*
 * Delegates fetching the team background for a sha to the shared library.
 */
package com.selbelor.meet.call

import com.selbelor.meet.core.RelayClient

suspend fun fetchTeamBackground(
    sha: String,
    client: RelayClient,
) {
    CallBackgroundLibrary.shared.fetchTeam(sha, client)
}
