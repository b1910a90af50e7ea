/*
 * Suspends the caller until the permission deferred completes, returning its boolean.
 */
package com.gallerio.mobile

import kotlinx.coroutines.CompletableDeferred

class NotificationPermissionWaiter(
    private val request: CompletableDeferred<Boolean>,
) {
    suspend fun run(): Boolean = request.await()
}
