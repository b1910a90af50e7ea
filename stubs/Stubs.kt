/*
 * Stand-in for the servers the app names at fixed https hosts, none of which can be had here: one
 * TLS server on port 443 of this machine (stubs/hosts points the names at it, the build's trust
 * store holds its certificate) that answers each host from its own stub: the cabinet
 * (cabinet.example), the subscription feeds (feeds.example), the control document
 * (api.mobile-service.example), the update manifest and APK (profile.app.example,
 * profile.updates.example), and a plain site on localhost for website pings. Each stub keeps its
 * own state, which a run or a test may change.
 */
package com.gallerio.mobile.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

/** One request as a stub sees it. */
class StubRequest(private val exchange: HttpExchange, val body: String) {
    val host: String = header("Host").orEmpty().substringBefore(':')
    val method: String = exchange.requestMethod
    val path: String = exchange.requestURI.path
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    fun json(): JSONObject = runCatching { JSONObject(body) }.getOrDefault(JSONObject())
}

/** A stub's answer: status, body and any extra headers. */
class StubReply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json", val headers: Map<String, String> = emptyMap()) {
    constructor(status: Int, json: Any, headers: Map<String, String> = emptyMap()) :
        this(status, json.toString().toByteArray(), "application/json", headers)
}

fun interface StubHost {
    fun answer(request: StubRequest): StubReply
}

object Stubs {
    /** Where the build left the stubs' key and trust stores, and where stubs write their files. */
    val work = File(System.getProperty("parallax.stubs.work", "target/stubs")).absoluteFile
    val cabinet = CabinetStub()
    val bot = TelegramBotStub(cabinet)
    val feeds = FeedStub()
    val control = ControlStub()
    val updates = UpdateStub(File(work, "updates"))
    private var server: HttpsServer? = null

    private val hosts: Map<String, StubHost> = mapOf(
        "cabinet.example" to cabinet,
        "feeds.example" to feeds,
        "api.mobile-service.example" to control,
        "profile.app.example" to updates,
        "profile.updates.example" to updates,
        // A plain site to ping through the core: every path answers 204.
        "localhost" to StubHost { StubReply(204) },
    )

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(File(work, "tls.p12")).use { keys.load(it, "changeit".toCharArray()) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        managers.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
    }

    /** Puts every stub back to its first state. */
    fun reset() {
        cabinet.reset()
        feeds.reset()
        control.reset()
        updates.reset()
    }

    private fun handle(exchange: HttpExchange) {
        val request = StubRequest(exchange, exchange.requestBody.readBytes().decodeToString())
        val reply = runCatching { hosts[request.host]?.answer(request) ?: StubReply(404, JSONObject().put("detail", "unknown host")) }
            .getOrElse { StubReply(500, JSONObject().put("detail", it.toString())) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val empty = reply.body.isEmpty() || request.method == "HEAD" || reply.status == 204
        exchange.sendResponseHeaders(reply.status, if (empty) -1 else reply.body.size.toLong())
        if (!empty) exchange.responseBody.write(reply.body)
    }
}
