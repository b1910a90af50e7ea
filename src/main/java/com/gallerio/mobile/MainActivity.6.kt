/*
 * Fetches a JSON control document over HTTP, records the server names it marks for maintenance,
 * and moves an active VPN connection off such a server. loadRemoteMobileControl makes the blocking
 * request on the IO dispatcher. fetchRemoteMobileControl then stores the normalized names in
 * maintenanceNames, saves them to preferences, and launches switchAwayFromMaintenance, which
 * maintenanceLock keeps to one run at a time.
 */
package com.gallerio.mobile

import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    companion object {
        const val CONTROL_URL = "https://api.mobile-service.example/api/mobile/control"
    }

    private val lock = Mutex()
    private val maintenanceLock = Mutex()

    /**
     * Replaced as a whole set on each fetch that has a maintenanceNames array, and left unchanged
     * when the array is absent.
     */
    private var maintenanceNames: Set<String> = emptySet()

    // Приводит название сервера/дня к единому ключу.
    private fun maintenanceName(name: String): String = normalizeMaintenanceName(name)

    // Загружает команды сервера, запоминает серверы на обслуживании и уводит VPN с них.
    private suspend fun fetchRemoteMobileControl(): JSONObject = loadRemoteMobileControl().also { control ->
        val array = control.optJSONArray("maintenanceNames") ?: return@also
        val names = mutableListOf<String>()
        for (i in 0 until array.length()) {
            names += maintenanceName(array.optString(i))
        }
        maintenanceNames = names.toSet()
        getPreferences().edit().putStringSet("tile_maintenance_names", maintenanceNames).apply()

        // Launched separately, so the caller gets the control object without waiting for any
        // reconnect.
        lifecycleScope.launch {
            switchAwayFromMaintenance()
        }
    }

    // Если активный сервер на обслуживании, переподключается к ближайшему по порядку серверу
    // «на каждый день» из той же подписки; если сервер не найден ни в одной подписке, отключает VPN.
    private suspend fun switchAwayFromMaintenance(): Unit = maintenanceLock.withLock {
        val status = ParallaxVpnService.status
        val server = getProfiles().find(status.server) ?: return@withLock
        if (status.state !in setOf("connected", "preparing", "starting_core") || maintenanceName(server.name) !in maintenanceNames) return@withLock
        val subs = getProfiles().snapshot().optJSONArray("subscriptions") ?: JSONArray()
        for (sub in 0 until subs.length()) {
            val servers = subs.optJSONObject(sub)?.optJSONArray("servers") ?: continue
            val ordered = (0 until servers.length())
                .mapNotNull { getProfiles().find(servers.optJSONObject(it)?.optString("id").orEmpty()) }
            val index = ordered.indexOfFirst { it.id == server.id }
            if (index < 0) continue
            // Ranks by distance in subscription order: with the active server at index 3, the
            // servers at 2 and 4 come before the one at 0, and the stable sort keeps 2 ahead of 4.
            val candidates = ordered.withIndex()
                .filter { (_, item) ->
                    item.id != server.id && maintenanceName(item.name) !in maintenanceNames && maintenanceName(item.description) == "на каждый день"
                }
                .sortedBy { abs(it.index - index) }
            // Candidates are tried only after a successful disconnect, and the first successful
            // connect ends the search. Only the first subscription listing the server is used.
            if (disconnectVpn().optBoolean("ok")) candidates.forEach { if (connectVpn(it.value.id).optBoolean("ok")) return@withLock }
            return@withLock
        }
        // Reached only when no subscription lists the active server.
        disconnectVpn()
    }

    // Загружает JSON команд с сервера в фоновом потоке.
    private suspend fun loadRemoteMobileControl(): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(CONTROL_URL).header("Accept", "application/json").header("Cache-Control", "no-cache").build()
        updateClient(20).newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Сервер команд вернул HTTP ${response.code}")
            JSONObject(response.body?.string().orEmpty())
        }
    }
}
