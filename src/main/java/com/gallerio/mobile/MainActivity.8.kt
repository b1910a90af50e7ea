/*
 * Filters account-cabinet requests and tracks this phone's device role. cabinetCall checks the
 * cached role in mobileDevice and an allow-list of routes before calling authenticated.
 * refreshMobileDevice reads or registers the device. setMobileDevice then saves the role, marks
 * the current device and sends the object to the WebView as a DOM event. currentMobileDevice is
 * the fallback when a refresh gives nothing usable.
 */
package com.gallerio.mobile

import android.os.Build
import android.webkit.WebView
import androidx.activity.ComponentActivity
import org.json.JSONObject
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    private var session: CabinetApi.Session? = null
    lateinit var web: WebView
    /**
     * Starts as "unknown", so once a session exists only the two read routes pass until a refresh
     * reports "primary".
     */
    private var mobileDevice = JSONObject().put("role", "unknown")

    companion object {
        private val CABINET_ROUTES = setOf(
            "GET" to "/cabinet/auth/me",
            "POST" to "/cabinet/auth/logout",
            "GET" to "/cabinet/subscriptions",
            "PATCH" to "/cabinet/device/name",
            "GET" to "/cabinet/mobile/device",
            "POST" to "/cabinet/mobile/device",
            "PATCH" to "/cabinet/mobile/device/role",
            "POST" to "/cabinet/subscription/access-links/explain",
            "GET" to "/cabinet/traffic/top30d",
            "GET" to "/cabinet/contact/telegram",
            "POST" to "/cabinet/support/mark-read",
            "GET" to "/cabinet/support/messages",
            "POST" to "/cabinet/support/messages",
            "POST" to "/cabinet/support/close",
            "GET" to "/cabinet/support/attachments",
            "POST" to "/cabinet/support/attachment/upload",
            "GET" to "/cabinet/feature-flags",
            "PUT" to "/cabinet/feature-flags/always-on-vpn",
            "POST" to "/cabinet/piracy-report",
        )
    }

    private suspend fun cabinetCall(method: String, route: String, payload: JSONObject): JSONObject {
        val path = route.substringBefore('?')
        // Non-primary devices may only read the account and subscription list.
        if (session != null && mobileDevice.optString("role") != "primary" &&
            (method != "GET" || path !in setOf("/cabinet/auth/me", "/cabinet/subscriptions"))
        ) return failure("Управление доступно на основном устройстве")
        // Ids outside the fixed set pass only by these patterns. For example, DELETE
        // /cabinet/subscription/devices/ab-1 passes, but .../ab.1 or an id longer than 128
        // characters does not.
        val identifiedGet = method == "GET" && Regex("""/cabinet/subscriptions/[0-9]+""").matches(path)
        val identifiedDelete = method == "DELETE" &&
            Regex("""/cabinet/subscription/devices/[A-Za-z0-9_-]{1,128}""").matches(path)
        val identifiedRename = method == "PATCH" &&
            Regex("""/cabinet/subscription/devices/[A-Za-z0-9_-]{1,128}/name""").matches(path)
        // && binds tighter than ||, so a '#' or '\\' anywhere in the route, query included,
        // rejects even an allowed pair. The query is dropped only for matching, and the full route
        // is sent.
        if ((method to path) !in CABINET_ROUTES && !identifiedGet && !identifiedDelete &&
            !identifiedRename || route.contains('#') || route.contains('\\')
        ) return failure("Действие недоступно")
        val result = authenticated(method, route, payload)
        // Any status outside 200..299, such as 403, becomes a failure that carries the status.
        return if (result.status in 200..299) success(result.data)
        else failure("Кабинет вернул HTTP ${result.status}").put("status", result.status)
    }

    /**
     * Returns the same object, changed in place. Each device entry gets "current" true only when
     * its hwid equals profiles.hwid.
     */
    private fun setMobileDevice(value: JSONObject): JSONObject {
        preferences.edit().putString("tile_device_role", value.optString("role")).apply()
        value.optJSONArray("devices")?.let { devices ->
            for (index in 0 until devices.length()) {
                devices.optJSONObject(index)
                    ?.put("current", devices.optJSONObject(index)?.optString("hwid") == profiles.hwid)
            }
        }
        mobileDevice = value
        val payload = value.toString()
        // The script runs on the WebView's thread, with the JSON text embedded directly as the
        // event detail.
        web.post {
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vpnclient-mobile-device',{detail:$payload}))",
                null,
            )
        }
        return value
    }

    /**
     * With register set, sends this device's hwid and its model name cut to 80 characters. A 404
     * becomes "unregistered". An unknown role, any other status or an exception keeps the current
     * state. Cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun refreshMobileDevice(register: Boolean = false): JSONObject {
        if (session == null) return setMobileDevice(JSONObject().put("role", "signed_out"))
        return try {
            val result = if (register) {
                authenticated(
                    "POST",
                    "/cabinet/mobile/device",
                    JSONObject().put("hwid", profiles.hwid).put("name", Build.MODEL.take(80)),
                )
            } else {
                authenticated("GET", "/cabinet/mobile/device", null)
            }
            when {
                result.status == 404 -> setMobileDevice(JSONObject().put("role", "unregistered"))
                result.status == 200 && result.body.optString("role") in
                    setOf("primary", "guest", "unregistered") -> setMobileDevice(result.body)
                else -> currentMobileDevice()
            }
        } catch (s: CancellationException) { throw s } catch (_: Exception) {
            currentMobileDevice()
        }
    }

    /**
     * After sign-in, a failed refresh would otherwise leave "signed_out". This reports "unknown"
     * instead, without storing it.
     */
    private fun currentMobileDevice(): JSONObject =
        if (mobileDevice.optString("role") == "signed_out" && session != null) {
            JSONObject().put("role", "unknown")
        } else {
            mobileDevice
        }

}
