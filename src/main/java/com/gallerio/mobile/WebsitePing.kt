/*
 * Measures how long a website takes to answer through one profile: runs the proxy core with the
 * profile's config and a SOCKS inbound on a free loopback port, fetches the target through it
 * with GET or HEAD, and returns the elapsed milliseconds. The core is stopped either way; any
 * failure is thrown, so PingServer reports it.
 */
package com.gallerio.mobile

import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class WebsitePing(private val activity: MainActivity) {
    fun measure(server: Profiles.Profile, target: String, head: Boolean, timeoutSeconds: Long): Long {
        val port = ParallaxVpnService.freePort()
        val core = ParallaxVpnService.startCore(activity, server.config, port, File(activity.cacheDir, "ping-core.json"))
        try {
            val client = OkHttpClient.Builder()
                .proxy(Proxy(Proxy.Type.SOCKS, InetSocketAddress("127.0.0.1", port)))
                .followRedirects(false)
                .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
                .build()
            val request = Request.Builder()
                .url(target)
                .method(if (head) "HEAD" else "GET", null)
                .header("Cache-Control", "no-cache")
                .build()
            val started = System.nanoTime()
            client.newCall(request).execute().close()
            return (System.nanoTime() - started) / 1_000_000
        } finally {
            core.destroy()
        }
    }
}
