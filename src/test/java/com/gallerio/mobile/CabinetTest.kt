/*
 * Checks the cabinet flows against the stub cabinet: the login-token sign-in confirmed by a bot
 * command, which routes the bridge lets through, device roles, token refresh and logout. Each test
 * changes the stub's state between bridge calls, by expiring challenges or tokens, changing roles
 * or adding devices, so the app meets each kind of server answer. The signIn, sync and serverId
 * helpers from DeviceTest set up a session and profiles first.
 */
package com.gallerio.mobile

import android.content.ClipboardManager
import com.gallerio.mobile.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CabinetTest : DeviceTest() {
    /**
     * The two routes of the sign-in flow, called as public calls without a session.
     */
    private val request = "/cabinet/auth/deeplink/request"
    private val poll = "/cabinet/auth/deeplink/poll"

    @Test
    fun signsInWithTelegramAndKeepsTheSession() {
        val login = obj("CabinetPublicCall", request, JSONObject()).getJSONObject("data")
        val token = login.getString("token")
        // A second request while this login is pending gets the same one back.
        assertEquals(token, obj("CabinetPublicCall", request, JSONObject()).getJSONObject("data").getString("token"))
        // The pending login can also be read back on its own, so the page can show it again.
        assertEquals(token, obj("GetPendingTelegramLogin").getJSONObject("data").getString("token"))
        // Before the bot has confirmed, a poll only reports pending.
        assertTrue(obj("CabinetPublicCall", poll, JSONObject().put("token", token)).getBoolean("pending"))
        device.bridge.copyTelegramLoginCommand("/device $token")
        assertEquals("/device $token", device.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // sendLoginCommandToBot returns the text the bot answers with.
        assertEquals("Вход подтверждён, вернитесь в приложение", device.sendLoginCommandToBot())
        val signedIn = obj("CabinetPublicCall", poll, JSONObject().put("token", token))
        assertTrue(signedIn.getBoolean("ok"))
        // A successful poll passes the data on without the access token.
        assertFalse(signedIn.getJSONObject("data").has("access_token"))
        assertEquals(true, device.call("CabinetAuthenticated"))
        // Once signed in, no pending login is left.
        assertNull(device.call("GetPendingTelegramLogin"))
        // Sign-in registers this device and reports it to the page; as the first device it becomes
        // primary and is marked current.
        val registered = device.events.last { it.name == "vpnclient-mobile-device" }.detail as JSONObject
        assertEquals("primary", registered.getString("role"))
        assertEquals(true, registered.getJSONArray("devices").getJSONObject(0).getBoolean("current"))
        assertEquals("parallax_user", obj("CabinetCheckAccount").getJSONObject("data").getString("username"))

        // After a restart the session is still there and the role is still primary.
        device.open()
        assertEquals(true, device.call("CabinetAuthenticated"))
        assertEquals("primary", obj("GetMobileDevice").getString("role"))
    }

    @Test
    fun refusesOtherRoutesExpiredLoginsAndBadCommands() {
        // Public calls are refused outside the sign-in routes, here the token refresh route.
        assertEquals("Доступен вход через Telegram", obj("CabinetPublicCall", "/cabinet/auth/refresh", JSONObject()).getString("error"))
        // A command with a token the app rejects is not copied, so the clipboard stays empty.
        device.bridge.copyTelegramLoginCommand("/device short")
        assertNull(device.app.getSystemService(ClipboardManager::class.java).primaryClip)
        val token = obj("CabinetPublicCall", request, JSONObject()).getJSONObject("data").getString("token")
        // Once the stub expires the challenge, the poll reports an expired login and the pending
        // login is dropped.
        Stubs.cabinet.expireChallenges()
        assertEquals("Срок входа истёк", obj("CabinetPublicCall", poll, JSONObject().put("token", token)).getString("error"))
        assertNull(device.call("GetPendingTelegramLogin"))
        assertEquals(false, device.call("CabinetAuthenticated"))
        // Without a session the account check passes the cabinet's 401 through.
        assertEquals("Кабинет вернул HTTP 401", obj("CabinetCheckAccount").getString("error"))
    }

    @Test
    fun cabinetCallFollowsTheAllowListAndTheDeviceRole() {
        signIn()
        // Allowed routes may carry a query string, as the subscriptions call does.
        assertEquals(15000, obj("CabinetCall", "GET", "/cabinet/balance").getJSONObject("data").getInt("balance_kopeks"))
        assertEquals(3, obj("CabinetCall", "GET", "/cabinet/subscriptions?limit=5").getJSONObject("data").getJSONArray("subscriptions").length())
        assertEquals("parallax_user", obj("CabinetCall", "GET", "/cabinet/auth/me", JSONObject.NULL).getJSONObject("data").getString("username"))
        // An admin route, DELETE on an allowed path, a fragment and a non-numeric subscription id
        // are all refused with the same message.
        for (route in listOf("GET" to "/cabinet/admin/users", "DELETE" to "/cabinet/balance", "GET" to "/cabinet/balance#x", "GET" to "/cabinet/subscriptions/1a")) {
            assertEquals(route.toString(), "Действие недоступно", obj("CabinetCall", route.first, route.second).getString("error"))
        }
        // A numeric subscription id passes the allow-list.
        assertEquals(101, obj("CabinetCall", "GET", "/cabinet/subscriptions/101").getJSONObject("data").getJSONObject("subscription").getInt("id"))

        // Another device manages the account: this one becomes a guest after the next refresh.
        val me = obj("GetMobileDevice").getString("id")
        // This device is demoted in the stub and another primary added, without telling the app.
        Stubs.cabinet.account.devices.first { it.id == me }.role = "guest"
        Stubs.cabinet.addDevice("other-hwid", "Ноутбук", "primary")
        // GetMobileDevice reads the role again and now reports guest.
        assertEquals("guest", obj("GetMobileDevice").getString("role"))
        // A guest is refused management routes such as the balance but may still read its own
        // account.
        assertEquals("Управление доступно на основном устройстве", obj("CabinetCall", "GET", "/cabinet/balance").getString("error"))
        assertTrue(obj("CabinetCall", "GET", "/cabinet/auth/me").getBoolean("ok"))
    }

    @Test
    fun refreshesAnExpiredTokenOnceAndSignsOutWhenRefreshIsRefused() {
        signIn()
        // With the access token expired, the account check still succeeds through one refresh.
        Stubs.cabinet.expireAccessTokens()
        assertTrue(obj("CabinetCheckAccount").getBoolean("ok"))
        device.open()
        // The reopen shows the refreshed session was stored, not only held in memory.
        assertTrue("the refreshed session was saved", obj("CabinetCheckAccount").getBoolean("ok"))
        Stubs.cabinet.expireAccessTokens()
        Stubs.cabinet.revokeRefreshTokens()
        // When the refresh token is refused too, the 401 reaches the page, the session is dropped
        // and the role becomes signed_out.
        assertEquals("Кабинет вернул HTTP 401", obj("CabinetCheckAccount").getString("error"))
        assertEquals(false, device.call("CabinetAuthenticated"))
        assertEquals("signed_out", obj("GetMobileDevice").getString("role"))
    }

    @Test
    fun managesDevices() {
        signIn()
        val other = Stubs.cabinet.addDevice("other-hwid", "Ноутбук", "guest")
        val promoted = obj("SetMobileManager", other.id, true)
        // Index 1 is the added device; promoting and then demoting it changes its role in the list
        // the call returns.
        assertEquals("primary", promoted.getJSONArray("devices").getJSONObject(1).getString("role"))
        assertEquals("guest", obj("SetMobileManager", other.id, false).getJSONArray("devices").getJSONObject(1).getString("role"))
        val me = obj("GetMobileDevice").getString("id")
        // The current device can't lose its manager rights.
        assertEquals("Нельзя снять права с текущего устройства", obj("SetMobileManager", me, false).getString("error"))
        // An id with path characters is refused as not found, while an unknown well-formed id gets
        // the message that the device is no longer registered.
        assertEquals("Устройство не найдено", obj("SetMobileManager", "../auth", true).getString("error"))
        assertEquals("Устройство больше не зарегистрировано в этом аккаунте", obj("SetMobileManager", "dev-99", true).getString("error"))
        // Removing the other device leaves one in the list; removing an unknown device fails with
        // a general message.
        assertEquals(1, obj("RemoveMobileDevice", other.id).getJSONArray("devices").length())
        assertEquals("Устройство не найдено", obj("RemoveMobileDevice", "a/b").getString("error"))
        assertEquals("Не удалось удалить устройство", obj("RemoveMobileDevice", "dev-99").getString("error"))

        // A guest may not manage devices: the cabinet answers 403 and the role is read again.
        Stubs.cabinet.account.devices.first { it.id == me }.role = "guest"
        val third = Stubs.cabinet.addDevice("third-hwid", "Планшет", "guest")
        // As a guest, promoting another device gets the message that only a managing device may do
        // so.
        assertEquals("Назначать управляющих может только управляющее устройство", obj("SetMobileManager", third.id, true).getString("error"))
        // The refused call makes the app read the role again and report guest to the page.
        assertEquals("guest", (device.events.last { it.name == "vpnclient-mobile-device" }.detail as JSONObject).getString("role"))
        assertEquals("Не удалось удалить устройство", obj("RemoveMobileDevice", third.id).getString("error"))
    }

    @Test
    fun logoutClearsSessionProfilesAndLastServer() {
        signIn()
        sync()
        obj("SetLastServer", JSONObject().put("id", serverId("101", "Германия")))
        assertTrue(obj("CabinetLogout").getBoolean("ok"))
        assertEquals(false, device.call("CabinetAuthenticated"))
        assertEquals(0, array("ListSubscriptions").length())
        assertNull(device.call("GetLastServer"))
        device.open()
        assertEquals(false, device.call("CabinetAuthenticated"))
        assertEquals(0, array("ListSubscriptions").length())
    }
}
