package com.gallerio.mobile

import com.gallerio.mobile.stubs.Device
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test runs the app from its start on a fresh device, with the stub servers reset. */
@RunWith(RobolectricTestRunner::class)
abstract class DeviceTest {
    lateinit var device: Device

    @Before
    fun start() {
        device = Device()
        device.open()
    }

    @After
    fun stop() {
        device.close()
    }

    fun obj(method: String, vararg args: Any?) = device.call(method, *args) as JSONObject

    fun array(method: String, vararg args: Any?) = device.call(method, *args) as JSONArray

    /** Sign-in as the page and the user do it: request, copy the command, send it to the bot, poll. */
    fun signIn(): JSONObject {
        val token = obj("CabinetPublicCall", "/cabinet/auth/deeplink/request", JSONObject()).getJSONObject("data").getString("token")
        device.bridge.copyTelegramLoginCommand("/device $token")
        device.sendLoginCommandToBot()
        return obj("CabinetPublicCall", "/cabinet/auth/deeplink/poll", JSONObject().put("token", token))
    }

    fun sync(): JSONObject = obj("CabinetSyncSubscriptions")

    /** The servers of the subscription with this id, as the page lists them. */
    fun servers(subscription: String): JSONArray = obj("LoadSubscription", subscription).getJSONArray("servers")

    fun serverId(subscription: String, name: String): String {
        val servers = servers(subscription)
        return (0 until servers.length()).map(servers::getJSONObject).first { it.getString("name") == name }.getString("id")
    }
}
