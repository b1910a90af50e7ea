/*
 * Serves as the native end of a bridge: execute maps a method name and a JSON argument array to a
 * result, which is a JSONObject, JSONArray, string, boolean or null. Calls that touch shared state
 * are serialized by separate mutexes: vpnLock for connect and disconnect, profileLock for
 * subscription sync, lock for device and account calls, refreshLock for clearing the session, and
 * websitePingLock for website pings. Blocking socket and ping work runs on Dispatchers.IO. Names
 * that no branch matches get a failure result rather than an exception.
 */
package com.gallerio.mobile

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException

class MainActivity : ComponentActivity() {
    companion object {
        /**
         * Target used for website pings when the settings have no pingTestUrl.
         */
        private const val DEFAULT_PING_URL = "https://cp.cloudflare.com/generate_204"
    }

    /**
     * Null means no cabinet login. CabinetAuthenticated reports whether it is set, and
     * CabinetImportSubscriptionURL throws CabinetStatus(401) while it is null.
     */
    private var session: CabinetApi.Session? = null
    private val vpnLock = Mutex()
    private val websitePingLock = Mutex()
    private val lock = Mutex()
    private val profileLock = Mutex()
    private val refreshLock = Mutex()
    /**
     * Marked volatile so a read on any thread sees the last assigned object. InstallAppUpdate
     * reads its state and version fields.
     */
    @Volatile private var appUpdateStatus: JSONObject = JSONObject()

    // Dispatches a named client call, running it under the lock it needs, and returns its result.
    internal suspend fun execute(method: String, args: JSONArray): Any? = when (method) {
        "GetBranding" -> JSONObject().put("name", "Parallax")
        "GetVersion" -> packageManager.getPackageInfo(packageName, 0).versionName
        "GetPlatform" -> "android"
        "GetHwid" -> profiles.hwid
        "FrontendReady", "CabinetSyncSubscriptions", "CabinetClearCache" -> {
            // Three names share this branch, but only CabinetSyncSubscriptions does any work; the
            // other two just return success.
            if (method == "CabinetSyncSubscriptions") profileLock.withLock {
                val count = syncCabinet()
                success().put("cabinet_count", count).put("subscriptions", profiles.snapshot())
            } else success()
        }
        "GetStartupSnapshot" -> profiles.snapshot().put("settings", settings())
        "GetSettings" -> settings()
        "GetMobileDevice" -> lock.withLock { refreshMobileDevice() }
        "GetRemoteMobileControl" -> fetchRemoteMobileControl()
        "SetSettings" -> saveSettings(args.getJSONObject(0))
        "GetEffectiveDNSServers" -> {
            // Builds the DNS list from the config of the last selected profile. Each entry under
            // dns.servers may be a plain string or an object with an address field. For example,
            // ["x", {"address":"y"}, 5] yields ["x","y"].
            val result = JSONArray()
            val serverId = getLastServerId()
            val profile = serverId?.let { profiles.find(it) }
            val dns = profile?.config?.optJSONObject("dns")
            val servers = dns?.optJSONArray("servers")
            // A missing server id, profile, dns object or servers array gives a count of 0 and an
            // empty result.
            val count = servers?.length() ?: 0
            for (i in 0 until count) {
                val value = servers?.opt(i)
                val address = when (value) {
                    is String -> value
                    is JSONObject -> value.optString("address")
                    else -> ""
                }
                // Blank addresses are dropped, and so are entries of any other type, which map to
                // "".
                if (address.isNotBlank()) result.put(address)
            }
            result
        }
        "GetLastXrayLog" -> ""
        "XrayExists" -> File(applicationInfo.nativeLibraryDir, "libxcore.so").canExecute()
        "GetPendingTelegramLogin" -> lock.withLock { pendingTelegramLogin()?.let { success(it) } }
        "ListSubscriptions" -> profiles.list()
        "GetLastServer" -> getLastServerId()?.let { serverForInterface(it)?.let { server -> JSONObject().put("server", server) } }
        "SetLastServer" -> {
            // The id may arrive as an object with an id field or as a plain string argument.
            val id = args.optJSONObject(0)?.optString("id") ?: args.optString(0)
            // Only an id that profiles.find resolves is stored, so the last server always names a
            // known profile.
            if (profiles.find(id) == null) failure("Сервер недоступен") else { setLastServerId(id); success() }
        }
        "GetConnectionStatus" -> ParallaxVpnService.status.let {
            JSONObject().put("state", it.state).put("serverId", it.server).put("mode", "tun").put("error", it.detail)
        }
        "GetNativeConnectionSnapshot" -> ParallaxVpnService.status.let {
            // Uses elapsedRealtime, so changes to the wall clock do not skew the duration; it is 0
            // when there is no connect time.
            val elapsed = it.connectedSinceElapsedMs?.let { start -> SystemClock.elapsedRealtime() - start } ?: 0L
            JSONObject().put("state", it.state).put("serverId", it.server).put("connectionElapsedMs", elapsed).put("detail", it.detail)
        }
        "ConnectParallax" -> vpnLock.withLock { if (!ensureNotificationPermission()) failure("Разреши уведомления Parallax, чтобы видеть статус VPN и кнопку отключения") else connectVpn(args.getJSONObject(0).getString("id")) }
        "DisconnectParallax" -> vpnLock.withLock { disconnectVpn() }
        "AndroidConnectionChanged" -> success()
        "LoadSubscription" -> profiles.entry(args.optString(0))
        "UpdateSubscription" -> profileLock.withLock {
            // Accepts the same argument forms as SetLastServer. The whole cabinet is synced before
            // the entry is read.
            val id = args.optJSONObject(0)?.optString("id") ?: args.optString(0)
            syncCabinet()
            profiles.entry(id)?.let { success(it) } ?: failure("Подписка недоступна")
        }
        "TcpPing", "PingServer" -> {
            val request = args.getJSONObject(0)
            val server = profiles.find(request.optString("id"))
            val allowedSettings = settings()
            val rawPingTarget = allowedSettings.optString("pingTestUrl", DEFAULT_PING_URL)
            // The value "custom" switches the target to the user's pingCustomUrl.
            val pingTarget = if (rawPingTarget == "custom") allowedSettings.optString("pingCustomUrl") else rawPingTarget
            val absoluteTarget = websitePingUrl(pingTarget)
            val pingMethod = allowedSettings.optString("pingMethod", "http-get")
            // PingServer with http-get or http-head measures a website through the profile.
            // TcpPing, and any other ping method, times a plain TCP connect to the request's
            // address and port.
            if (server == null) failure("Сервер недоступен")
            else if (method == "PingServer" && pingMethod in setOf("http-get", "http-head")) {
                // Website pings through a profile run one at a time.
                websitePingLock.withLock {
                    // A null from websitePingUrl is rejected only on this path; the TCP path does
                    // not use the target.
                    if (absoluteTarget == null) failure("Укажи адрес в настройках пинга")
                    else withContext(Dispatchers.IO) {
                        try {
                            val latency = WebsitePing(this@MainActivity).measure(
                                server,
                                absoluteTarget,
                                pingMethod == "http-head",
                                allowedSettings.optLong("pingTimeoutSeconds", 6).coerceIn(3, 12)
                            )
                            // The thresholds are exclusive upper bounds: 149 is ok, 150 is warn,
                            // 399 is warn and 400 is error.
                            val classification = if (latency < 150) "ok" else if (latency < 400) "warn" else "error"
                            // The same latency value is written under three keys.
                            success()
                                .put("latency", latency)
                                .put("ms", latency)
                                .put("latencyMs", latency)
                                .put("classification", classification)
                                .put("method", pingMethod)
                                .put("target", absoluteTarget)
                        } catch (error: CancellationException) {
                            // Rethrown so that coroutine cancellation propagates instead of being
                            // turned into a failure result by the general catch below.
                            throw error
                        } catch (error: Exception) {
                            failure("Сайт не ответил через этот профиль")
                                .put("latencyMs", JSONObject.NULL)
                        }
                    }
                }
            } else {
                withContext(Dispatchers.IO) {
                    try {
                        val started = SystemClock.elapsedRealtime()
                        // The measured time covers both opening and closing the socket.
                        Socket().use { it.connect(InetSocketAddress(request.optString("address"), request.optInt("port"))) }
                        val latency = SystemClock.elapsedRealtime() - started
                        success()
                            .put("latency", latency)
                            .put("latencyMs", latency)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Any connect error gives a failure with latencyMs set to JSON null.
                        failure("Сервер недоступен")
                            .put("latencyMs", JSONObject.NULL)
                    }
                }
            }
        }
        "CheckAppUpdate" -> checkForAppUpdate(args.optBoolean(0))
        "DownloadAppUpdate" -> downloadAppUpdate()
        "CancelAppUpdate" -> cancelAppUpdate()
        "GetAppUpdateStatus" -> updateStatusSnapshot()
        "InstallAppUpdate" -> {
            val apk = File(cacheDir, "updates/parallax-update.apk")
            // Installing requires both the APK on disk and the state "downloaded".
            if (!apk.isFile || appUpdateStatus.optString("state") != "downloaded") updateState("error", "Сначала загрузите обновление")
            else if (!installUpdate(apk)) updateState("downloaded", extra = JSONObject().put("version", appUpdateStatus.optString("version")).put("bytes", apk.length()).put("size", apk.length()).put("permissionRequired", true))
            else updateStatusSnapshot()
        }
        "GetLogEntries", "GetLogCategories", "TakePendingDeepLinks" -> JSONArray()
        "CancelSubscriptionUpdate", "GetGeoPending" -> false
        "SetPreferredMode", "HasProfileRouting" -> if (method == "SetPreferredMode") success() else false
        "OpenExternal" -> open(args.getString(0))
        "CabinetBaseSnapshot" -> null
        "GetSubscriptionBases" -> JSONArray().put("https://sub.vpnprovider.example")
        "CabinetConfig" -> JSONObject().put("enabled", true)
        "CabinetAuthenticated" -> session != null
        "CabinetStartupChoice" -> "auth"
        "CabinetCheckAccount" -> authenticated("GET", "/cabinet/auth/me", null).let {
            // Only status 200 counts as success; any other status is echoed back inside the
            // failure.
            if (it.status == 200) success(it.body) else failure("Кабинет недоступен").put("status", it.status)
        }
        "CabinetAccountBlocked" -> false
        "CabinetCall" -> cabinetCall(args.getString(0), args.getString(1), args.optJSONObject(2))
        "CabinetLogout" -> lock.withLock { profileLock.withLock { vpnLock.withLock { disconnectVpn() }; refreshLock.withLock { clearSession() } }; success() }
        "CabinetPublicCall" -> lock.withLock { publicCall(args.getString(0), args.optJSONObject(1)) }
        "CabinetImportSubscriptionURL" -> profileLock.withLock {
            if (session == null) throw CabinetApi.CabinetStatus(401)
            val url = args.getString(0)
            val response = cabinetItems()
            // The URL must exactly equal a subscription_url among the cabinet items. On a match,
            // the whole item list is synced, not only the matching item.
            val match = (0 until response.length()).mapNotNull { response.optJSONObject(it) }.firstOrNull { it.optString("subscription_url") == url }
                ?: return@withLock failure("Подписка отсутствует в аккаунте")
            val finalUrl = match.optString("subscription_url")
            if (finalUrl.isBlank()) failure("Кабинет не выдал ссылку подписки") else success().put("subscriptions", profiles.sync(response))
        }
        "SetMobileManager" -> lock.withLock {
            val id = args.optString(0)
            // The id is limited to 1–128 letters, digits, dots, underscores, colons or hyphens
            // before it is placed in the request path, so it cannot add path segments or a query.
            val safeManagerId = Regex("[A-Za-z0-9._:-]{1,128}")
            if (!id.matches(safeManagerId)) return@withLock failure("Устройство не найдено")
            // A true second argument sends PUT to make the device a manager. False or missing
            // sends DELETE to drop the role.
            val detached = !args.optBoolean(1)
            val response = authenticated(if (detached) "DELETE" else "PUT", "/cabinet/mobile/devices/$id/manager", null)
            // On status 200 the response body becomes the new device state and is returned.
            if (response.status == 200) return@withLock setMobileDevice(response.body)
            // On 403 or 404 the device state is refreshed, so the local view matches the server
            // before the failure is returned.
            if (response.status == 403 || response.status == 404) refreshMobileDevice()
            // Status 409 and the other known codes map to fixed messages; any other status
            // includes its HTTP code in the message.
            failure(when (response.status) {
                403 -> "Назначать управляющих может только управляющее устройство"
                404 -> "Устройство больше не зарегистрировано в этом аккаунте"
                409 -> "Нельзя снять права с текущего устройства"
                else -> "Не удалось изменить роль устройства (HTTP ${response.status})"
            })
        }
        "RemoveMobileDevice" -> lock.withLock {
            val id = args.optString(0)
            val safeRemoveId = Regex("[A-Za-z0-9._:-]{1,128}")
            // Uses the same id rule as SetMobileManager.
            if (!id.matches(safeRemoveId)) return@withLock failure("Устройство не найдено")
            val response = authenticated("DELETE", "/cabinet/mobile/devices/$id", null)
            // Any 2xx status counts as removed, and the refreshed device state is returned as the
            // result.
            if (response.status !in 200..299) failure("Не удалось удалить устройство") else refreshMobileDevice()
        }
        "ForceRefreshAllSubscriptions" -> forceRefreshAllSubscriptions()
        "OpenBatterySettings" -> { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))); success() }
        else -> failure("Эта функция ещё не перенесена")
    }

}
