/*
 * Suspends until the given deferred is completed, then returns its boolean.
 */
package com.gallerio.mobile

import kotlinx.coroutines.CompletableDeferred

class VpnApprovalWaiter(
    private val request: CompletableDeferred<Boolean>,
) {
    suspend fun run(): Boolean = request.await()
}
