/*
 * Polls the VPN service every 150 ms while it is preparing or starting its core. It returns
 * success only if the service is connected to the server with this id, and otherwise a failure
 * with the service's detail or a default message.
 */
package com.gallerio.mobile

import kotlinx.coroutines.delay
import org.json.JSONObject

class VpnConnectResult(
    private val id: String,
    private val activity: MainActivity,
) {
    suspend fun run(): JSONObject {
        var current = ParallaxVpnService.status
        while (current.state in setOf("preparing", "starting_core")) {
            delay(150)
            current = ParallaxVpnService.status
        }
        return if (current.state == "connected" && current.server == id) {
            activity.success()
        } else {
            val detail = current.detail.ifBlank { "Подключение остановлено" }
            activity.failure(detail)
        }
    }
}
