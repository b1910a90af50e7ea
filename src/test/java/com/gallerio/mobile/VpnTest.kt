/*
 * Drives the VPN through bridge calls on a Device after signing in and syncing subscriptions. It
 * then checks what the tunnel was built with, as recorded by ShadowVpnBuilder.last, and the
 * notification with its stop action. It also covers the error replies for unknown servers, servers
 * under maintenance and a missing core. Quick-settings tile taps and the automatic move off a
 * server that goes under maintenance complete the set.
 */
package com.gallerio.mobile

import android.app.NotificationManager
import com.gallerio.mobile.stubs.ShadowVpnBuilder
import com.gallerio.mobile.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class VpnTest : DeviceTest() {
    private fun status() = obj("GetConnectionStatus")

    private fun connect(id: String) = obj("ConnectParallax", JSONObject().put("id", id))

    @Test
    fun connectsAndDisconnects() {
        signIn()
        sync()
        val id = serverId("101", "Германия")
        assertTrue(connect(id).getBoolean("ok"))
        assertEquals("connected", status().getString("state"))
        assertEquals(id, status().getString("serverId"))
        // The connected server id must agree across the status reply, the bridge's native
        // snapshot, GetNativeConnectionSnapshot and the stored last server.
        assertEquals(id, JSONObject(device.bridge.connectionSnapshot()).getString("serverId"))
        assertEquals(id, obj("GetNativeConnectionSnapshot").getString("serverId"))
        assertEquals(id, obj("GetLastServer").getJSONObject("server").getString("id"))
        val tunnel = ShadowVpnBuilder.last!!
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), tunnel.dnsServers)
        // Only the app's own package is kept outside the tunnel.
        assertEquals(listOf("com.gallerio.mobile"), tunnel.disallowed)
        val notification = shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Подключено: Германия", notification.extras.getCharSequence("android.text").toString())
        assertEquals(ParallaxVpnService.STOP_VPN, shadowOf(notification.actions.single().actionIntent).savedIntent.action)
        // The native status event reaches the page asynchronously, so the device is stepped for
        // half a second before the events are searched.
        device.settle(500)
        assertTrue(device.events.any { it.name == "vpnclient-native-status" && (it.detail as JSONObject).getString("state") == "connected" })

        assertTrue(obj("DisconnectParallax").getBoolean("ok"))
        assertEquals("disconnected", status().getString("state"))
        assertTrue(shadowOf(device.app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        // Already disconnected: nothing to stop.
        assertTrue(obj("DisconnectParallax").getBoolean("ok"))
    }

    @Test
    fun refusesUnknownServersServersUnderMaintenanceAndAMissingCore() {
        signIn()
        sync()
        assertEquals("Обнови подписку и выбери сервер", connect("unknown").getString("error"))
        // The name carries spaces and upper case, yet it still blocks the server "Нидерланды".
        // GetRemoteMobileControl returns it unchanged.
        Stubs.control.maintenanceNames += "  НИДЕРЛАНДЫ "
        assertEquals("  НИДЕРЛАНДЫ ", obj("GetRemoteMobileControl").getJSONArray("maintenanceNames").getString(0))
        assertEquals("На сервере идут техработы", connect(serverId("101", "Нидерланды")).getString("error"))
        // Device normally points the native library directory at the stubs folder. Pointing it at
        // the cache directory leaves the core binary missing.
        device.app.applicationInfo.nativeLibraryDir = device.app.cacheDir.path
        val failed = connect(serverId("101", "Германия"))
        assertEquals("Ядро Parallax не найдено", failed.getString("error"))
        assertEquals("error", status().getString("state"))
    }

    @Test
    fun tileTapConnectsTheLastServer() {
        signIn()
        sync()
        val id = serverId("103", "Резерв")
        obj("SetLastServer", id)
        // tapTile gives whether the tile showed active before the tap. Here it was inactive, and
        // the tap starts a connection to the last server.
        assertFalse(device.tapTile())
        device.until { status().getString("state") == "connected" }
        assertEquals(id, status().getString("serverId"))
        // A tap while connected must leave the server id unchanged.
        assertTrue(device.tapTile())
        device.settle()
        assertEquals(id, status().getString("serverId"))
    }

    @Test
    fun maintenanceMovesTheVpnToTheNearestEverydayServerOrStopsIt() {
        signIn()
        sync()
        connect(serverId("101", "Финляндия"))
        // Финляндия is for games; its nearest everyday neighbours are Германия and Швеция, and
        // Германия comes first in the subscription.
        Stubs.control.maintenanceNames += "Финляндия"
        // Fetching the control document is what makes the app notice the new maintenance entry.
        obj("GetRemoteMobileControl")
        device.until { status().getString("state") == "connected" && status().getString("serverId") != serverId("101", "Финляндия") }
        assertEquals(serverId("101", "Германия"), status().getString("serverId"))

        // With Германия, Нидерланды and Швеция all under maintenance, the test expects the VPN to
        // stop rather than move.
        Stubs.control.maintenanceNames.clear()
        Stubs.control.maintenanceNames += listOf("Германия", "Нидерланды", "Швеция")
        obj("GetRemoteMobileControl")
        device.until { status().getString("state") == "disconnected" }
    }
}
