/*
 * Checks how subscriptions synced from the cabinet become server lists: three subscriptions served
 * by stub feeds in different formats, their survival across restarts, that a failed sync keeps the
 * earlier lists, refresh events, URL import and the last chosen server with its DNS. names maps
 * one subscription's server list to the server names in order, and DeviceTest's servers and
 * serverId read the same list.
 */
package com.gallerio.mobile

import com.gallerio.mobile.stubs.FeedStub
import com.gallerio.mobile.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SubscriptionsTest : DeviceTest() {
    private fun names(subscription: String) = servers(subscription).let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("name") } }

    @Test
    fun syncsTheCabinetFeedsIntoServersThatSurviveARestart() {
        signIn()
        val synced = sync()
        assertTrue(synced.getBoolean("ok"))
        // The cabinet lists three subscriptions, 101 to 103.
        assertEquals(3, synced.getInt("cabinet_count"))
        // The JSON feed gives its servers with descriptions; the link feed (found through the
        // detail route) and the info-route feed come too.
        assertEquals(listOf("Нидерланды", "Германия", "Финляндия", "Швеция"), names("101"))
        val json = servers("101").getJSONObject(0)
        assertEquals("VLESS · WS · TLS", json.getString("transportDescription"))
        assertEquals("На каждый день", json.getString("serverDescription"))
        assertEquals(listOf("Польша", "Латвия"), names("102"))
        // The second server of 102 gets a transport description built from protocol, network and
        // security in capitals.
        assertEquals("HYSTERIA · HYSTERIA · TLS", servers("102").getJSONObject(1).getString("transportDescription"))
        assertEquals(listOf("Резерв"), names("103"))
        // ListSubscriptions keeps the cabinet's order.
        assertEquals(listOf("101", "102", "103"), array("ListSubscriptions").let { list -> (0 until list.length()).map { list.getJSONObject(it).getString("id") } })

        device.open()
        // After a restart the servers of 101 come back unchanged.
        assertEquals(listOf("Нидерланды", "Германия", "Финляндия", "Швеция"), names("101"))
        // UpdateSubscription takes an object with the id; an id outside the account is reported
        // unavailable.
        assertEquals(true, obj("UpdateSubscription", JSONObject().put("id", "102")).getBoolean("ok"))
        assertEquals("Подписка недоступна", obj("UpdateSubscription", "999").getString("error"))
    }

    @Test
    fun aFailedSyncKeepsTheEarlierState() {
        signIn()
        sync()
        // An emptied feed fails the sync; the server is put back before the next case.
        Stubs.feeds.feeds.getValue("standard").servers.clear()
        assertEquals("Сервер подписки не вернул поддерживаемые профили", sync().getString("error"))
        Stubs.feeds.feeds.getValue("standard").servers += FeedStub.Server("Чехия", "На каждый день")
        // A subscription URL on another host is refused as unsupported.
        Stubs.cabinet.account.subscriptions[0].url = "https://other.example/standard"
        assertEquals("Кабинет выдал неподдерживаемый адрес подписки", sync().getString("error"))
        Stubs.cabinet.account.subscriptions[0].url = "https://feeds.example/standard"
        // With the reserve feed limited to zero devices the sync fails; only the start is checked
        // because the message continues.
        Stubs.feeds.feeds.getValue("reserve").apply { hwids.clear(); maxDevices = 0 }
        assertTrue(sync().getString("error").startsWith("Достигнут лимит устройств подписки"))
        Stubs.cabinet.account.subscriptions[0].url = "https://feeds.example/gone"
        // A feed that answers 404 passes its status into the message.
        assertEquals("Сервер подписки вернул HTTP 404", sync().getString("error"))
        // After four failed syncs the list of 101 is still the first one, also after a restart.
        assertEquals(listOf("Нидерланды", "Германия", "Финляндия", "Швеция"), names("101"))
        device.open()
        assertEquals(4, servers("101").length())
    }

    @Test
    fun refreshAllReportsEachSubscription() {
        signIn()
        // Signed in but not yet synced, there is nothing to refresh.
        assertEquals("Войдите в кабинет, чтобы обновить подписку", obj("ForceRefreshAllSubscriptions").getString("error"))
        sync()
        assertEquals(3, obj("ForceRefreshAllSubscriptions").getInt("count"))
        device.settle(100)
        val states = device.events.filter { it.name == "background:subscription" }.map { (it.detail as JSONObject).let { d -> d.getString("id") + ":" + d.getString("state") } }
        // Every subscription reports started before any reports ok.
        assertEquals(listOf("101:started", "102:started", "103:started", "101:ok", "102:ok", "103:ok"), states)
        Stubs.feeds.feeds.getValue("links").servers.clear()
        // When one feed is emptied the call itself fails, and the last event carries the same
        // error.
        assertEquals("Сервер подписки не вернул поддерживаемые профили", obj("ForceRefreshAllSubscriptions").getString("error"))
        device.settle(100)
        assertEquals("Сервер подписки не вернул поддерживаемые профили", (device.events.last().detail as JSONObject).getString("error"))
    }

    @Test
    fun importsOnlyAnUrlOfTheAccount() {
        // Without a session the import gets the cabinet's 401.
        assertEquals(401, obj("CabinetImportSubscriptionURL", "https://feeds.example/standard").getInt("status"))
        signIn()
        // Only a URL that belongs to the account is imported; the import returns the account's
        // three subscriptions.
        assertEquals("Подписка отсутствует в аккаунте", obj("CabinetImportSubscriptionURL", "https://feeds.example/someone-else").getString("error"))
        val imported = obj("CabinetImportSubscriptionURL", "https://feeds.example/standard")
        assertEquals(3, imported.getJSONObject("subscriptions").getJSONArray("subscriptions").length())
    }

    @Test
    fun keepsTheLastServerAndItsDns() {
        signIn()
        sync()
        // An unknown id is refused, no last server is kept and no DNS servers are reported.
        assertEquals("Сервер недоступен", obj("SetLastServer", JSONObject().put("id", "unknown")).getString("error"))
        assertNull(device.call("GetLastServer"))
        assertEquals(0, array("GetEffectiveDNSServers").length())
        val id = serverId("101", "Швеция")
        assertTrue(obj("SetLastServer", id).getBoolean("ok"))
        assertEquals("Швеция", obj("GetLastServer").getJSONObject("server").getString("name"))
        // The server named Швеция brings two DNS servers from its config.
        assertEquals(listOf("1.1.1.1", "9.9.9.9"), array("GetEffectiveDNSServers").let { list -> (0 until list.length()).map(list::getString) })
        obj("SetLastServer", JSONObject().put("id", serverId("102", "Польша")))
        // Choosing a server without DNS entries empties the list again.
        assertEquals(0, array("GetEffectiveDNSServers").length())
    }
}
