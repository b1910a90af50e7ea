/*
 * The VPN itself: a foreground service that takes the plan MainActivity handed to setNextPlan,
 * opens the VPN interface, starts the proxy core (libxcore.so from nativeLibraryDir) with the
 * plan's config plus a local SOCKS inbound, and reports each step through the shared status that
 * MainActivity, VpnConnectResult and the tile read. The STOP_VPN action, a revoke by Android and
 * the end of the service stop the core, close the interface and report disconnected.
 */
package com.gallerio.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

class ParallaxVpnService : VpnService() {
    /**
     * One snapshot of the connection: state is disconnected, preparing, starting_core, connected
     * or error; server is the profile id; detail explains an error.
     */
    data class State(
        val state: String,
        val server: String = "",
        val detail: String = "",
        val connectedSinceElapsedMs: Long? = null,
    )

    companion object {
        const val STOP_VPN = "com.gallerio.mobile.STOP_VPN"
        private const val CHANNEL = "parallax_vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * Replaced as a whole on each change, so readers on other threads see one consistent
         * snapshot.
         */
        @Volatile
        var status = State("disconnected")

        @Volatile
        private var nextPlan: Profiles.Profile? = null

        fun setNextPlan(profile: Profiles.Profile) {
            nextPlan = profile
        }

        fun freePort(): Int = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

        /**
         * Writes the config with a SOCKS inbound on the given loopback port, starts the core and
         * waits until that inbound accepts connections. Throws with a readable message otherwise.
         */
        fun startCore(context: Context, config: JSONObject, port: Int, file: File): Process {
            val core = File(context.applicationInfo.nativeLibraryDir.orEmpty(), "libxcore.so")
            check(core.canExecute()) { "Ядро Parallax не найдено" }
            val inbound = JSONObject()
                .put("tag", "socks-in")
                .put("protocol", "socks")
                .put("listen", "127.0.0.1")
                .put("port", port)
                .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            file.writeText(JSONObject(config.toString()).put("inbounds", JSONArray().put(inbound)).toString())
            val process = ProcessBuilder(core.path, "run", "-c", file.path)
                .redirectErrorStream(true)
                .redirectOutput(File(file.parentFile, "${file.nameWithoutExtension}.log"))
                .start()
            repeat(50) {
                check(process.isAlive) { "Ядро Parallax остановилось при запуске" }
                val open = runCatching {
                    Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 200) }
                }.isSuccess
                if (open) return process
                Thread.sleep(100)
            }
            process.destroy()
            throw IllegalStateException("Ядро Parallax не открыло локальный порт")
        }
    }

    private var tunnel: ParcelFileDescriptor? = null
    private var core: Process? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP_VPN) {
            stop()
            return START_NOT_STICKY
        }
        val plan = nextPlan
        if (plan == null) {
            status = State("error", detail = "Сервер для подключения не выбран")
            stopSelf()
            return START_NOT_STICKY
        }
        startForeground(NOTIFICATION_ID, notification(plan.name))
        status = State("starting_core", plan.id)
        thread(name = "parallax-vpn") { connect(plan) }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        stop()
    }

    override fun onDestroy() {
        synchronized(this) { release() }
        // An error stays visible to the page; anything else ends as disconnected.
        if (status.state != "error") status = State("disconnected")
        super.onDestroy()
    }

    private fun connect(plan: Profiles.Profile) = synchronized(this) {
        release()
        try {
            val builder = Builder()
                .setSession(plan.name)
                .addAddress("172.19.0.1", 30)
                .addRoute("0.0.0.0", 0)
            // The DNS servers that GetEffectiveDNSServers shows. Entries Android can't take as an
            // address stay with the core.
            val dns = MainActivity.effectiveDnsServers(plan.config)
            for (i in 0 until dns.length()) runCatching { builder.addDnsServer(dns.getString(i)) }
            // The app's own traffic (cabinet, feeds, the core's outbound) stays outside the tunnel.
            builder.addDisallowedApplication(packageName)
            tunnel = builder.establish() ?: error("Android не выдал VPN-интерфейс")
            core = startCore(this, plan.config, freePort(), File(filesDir, "vpn-core.json"))
            status = State("connected", plan.id, connectedSinceElapsedMs = SystemClock.elapsedRealtime())
            getSystemService(NotificationManager::class.java).notify(NOTIFICATION_ID, notification(plan.name))
        } catch (error: Exception) {
            release()
            val detail = (error as? IllegalStateException)?.message ?: "Не удалось запустить VPN"
            status = State("error", plan.id, detail)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    private fun stop() {
        synchronized(this) { release() }
        status = State("disconnected")
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun release() {
        core?.destroy()
        core = null
        tunnel?.close()
        tunnel = null
    }

    private fun notification(server: String): Notification {
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "VPN", NotificationManager.IMPORTANCE_LOW),
        )
        val stop = PendingIntent.getService(
            this,
            0,
            Intent(this, ParallaxVpnService::class.java).setAction(STOP_VPN),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val text = if (status.state == "connected") "Подключено: $server" else "Подключение: $server"
        return Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle("Parallax")
            .setContentText(text)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Отключить", stop).build())
            .build()
    }
}
