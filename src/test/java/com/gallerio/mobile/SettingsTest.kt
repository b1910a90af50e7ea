/*
 * Checks the settings the page reads and writes through the bridge: defaults with generated proxy
 * credentials, merging of partial updates with checks on the custom ping address, and pinging a
 * server by website or by TCP. Ping tests sign in and sync first to get a server id from the stub
 * feeds, and website pings run the core found in nativeLibraryDir.
 */
package com.gallerio.mobile

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : DeviceTest() {
    @Test
    fun getSettingsFillsDefaultsAndCredentialsOnce() {
        // The first read fills the theme default and turns proxy auth on with an 8-character
        // username and a 24-character password.
        val first = obj("GetSettings")
        assertEquals("ember", first.getString("theme"))
        assertEquals(true, first.getBoolean("proxyAuthEnabled"))
        assertEquals(8, first.getString("proxyUsername").length)
        assertEquals(24, first.getString("proxyPassword").length)
        // After a restart the same credentials come back, so they are generated once and then
        // stored.
        device.open()
        val again = obj("GetSettings")
        assertEquals(first.getString("proxyUsername"), again.getString("proxyUsername"))
        assertEquals(first.getString("proxyPassword"), again.getString("proxyPassword"))
    }

    @Test
    fun setSettingsMergesAndKeepsOnlyAValidPingAddress() {
        val saved = obj("SetSettings", JSONObject().put("pingTestUrl", "custom").put("pingCustomUrl", " telegram.org "))
        assertEquals("https://telegram.org", saved.getString("pingCustomUrl"))
        assertEquals("custom", saved.getString("pingTestUrl"))
        assertEquals("ember", saved.getString("theme"))
        // Valid https addresses, with a port or a path, are stored unchanged.
        val kept = mapOf(
            "https://cp.cloudflare.com/generate_204" to "https://cp.cloudflare.com/generate_204",
            "https://localhost:8443/ping" to "https://localhost:8443/ping",
        )
        kept.forEach { (given, stored) -> assertEquals(stored, obj("SetSettings", JSONObject().put("pingCustomUrl", given)).getString("pingCustomUrl")) }
        // Empty, blank, http, ftp, user info, a missing host and a space are refused; the whole
        // update is dropped, so the theme sent with it is not saved.
        for (refused in listOf("", "   ", "http://telegram.org", "ftp://telegram.org", "https://user:pw@telegram.org", "https://", "tele gram.org")) {
            val reply = obj("SetSettings", JSONObject().put("pingCustomUrl", refused).put("theme", "night"))
            assertFalse(refused, reply.getBoolean("ok"))
            assertEquals("Введи домен или HTTPS-адрес сайта, например telegram.org", reply.getString("error"))
        }
        // After the refusals the theme is still the default and the address is the last one
        // accepted.
        val stored = obj("GetSettings")
        assertEquals("ember", stored.getString("theme"))
        assertEquals("https://localhost:8443/ping", stored.getString("pingCustomUrl"))
    }

    @Test
    fun pingsAServerByWebsiteAndByTcp() {
        signIn()
        sync()
        val id = serverId("101", "Нидерланды")
        // A custom target of just "localhost" with the HEAD method.
        obj("SetSettings", JSONObject().put("pingTestUrl", "custom").put("pingCustomUrl", "localhost").put("pingMethod", "http-head"))
        val website = obj("PingServer", JSONObject().put("id", id))
        assertTrue(website.toString(), website.getBoolean("ok"))
        val latency = website.getLong("latencyMs")
        // Latency is classified as ok under 150 ms, warn under 400 ms and error above; 200 ms
        // gives warn.
        assertEquals(if (latency < 150) "ok" else if (latency < 400) "warn" else "error", website.getString("classification"))
        assertEquals("https://localhost", website.getString("target"))
        assertEquals("http-head", website.getString("method"))
        // Nothing listens on this port, so the site does not answer through the core.
        obj("SetSettings", JSONObject().put("pingCustomUrl", "https://localhost:1/"))
        val unreachable = obj("PingServer", JSONObject().put("id", id))
        assertEquals("Сайт не ответил через этот профиль", unreachable.getString("error"))
        // A failed website ping reports latencyMs as null.
        assertTrue(unreachable.isNull("latencyMs"))
        // With the tcp method, PingServer times a TCP connect like TcpPing.
        obj("SetSettings", JSONObject().put("pingMethod", "tcp"))
        assertTrue(obj("PingServer", JSONObject().put("id", id).put("address", "localhost").put("port", 443)).has("latencyMs"))

        // TcpPing gives a latency for an open port, and the same unavailable message for a closed
        // port or an unknown server id.
        val open = obj("TcpPing", JSONObject().put("id", id).put("address", "localhost").put("port", 443))
        assertTrue(open.getBoolean("ok"))
        assertTrue(open.getLong("latencyMs") >= 0)
        val closed = obj("TcpPing", JSONObject().put("id", id).put("address", "localhost").put("port", 1))
        assertEquals("Сервер недоступен", closed.getString("error"))
        assertEquals("Сервер недоступен", obj("TcpPing", JSONObject().put("id", "nope").put("address", "localhost").put("port", 443)).getString("error"))
    }

    @Test
    fun websitePingNeedsATargetAndTheCore() {
        signIn()
        sync()
        val id = serverId("101", "Германия")
        // With custom chosen but no address set, the ping asks for one.
        obj("SetSettings", JSONObject().put("pingTestUrl", "custom"))
        assertEquals("Укажи адрес в настройках пинга", obj("PingServer", JSONObject().put("id", id)).getString("error"))
        obj("SetSettings", JSONObject().put("pingCustomUrl", "localhost"))
        // With nativeLibraryDir pointed at the cache directory there is no core, so the ping fails
        // with the same message as an unreachable site and XrayExists turns false.
        device.app.applicationInfo.nativeLibraryDir = device.app.cacheDir.path
        assertEquals("Сайт не ответил через этот профиль", obj("PingServer", JSONObject().put("id", id)).getString("error"))
        assertEquals(false, device.call("XrayExists"))
    }
}
