/*
 * Stand-in for the subscription feeds at https://feeds.example (served by Stubs). Each feed the
 * cabinet stub hands out is built from this stub's own server list: a "json" feed answers with
 * JSON configs (also at its /json path), a "links" feed with Base64 share links (vless and
 * hysteria2) and 404 at /json. Feeds count the X-Hwid values they see and answer the device-limit
 * header once a new device would pass the limit.
 */
package com.gallerio.mobile.stubs

import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class FeedStub : StubHost {
    /** The servers all point at this machine (localhost:443), so TCP pings reach the stubs. */
    class Server(val name: String, val description: String, val protocol: String = "vless") {
        val secret: String = UUID.nameUUIDFromBytes(name.toByteArray()).toString()
    }
    class Feed(val format: String, vararg servers: Server) {
        val servers = servers.toMutableList()
        var maxDevices = 3
        val hwids = mutableSetOf<String>()
    }

    val feeds = mutableMapOf<String, Feed>()

    init {
        reset()
    }

    @Synchronized
    fun reset() {
        feeds.clear()
        feeds["standard"] = Feed(
            "json",
            Server("Нидерланды", "На каждый день"),
            Server("Германия", "На каждый день"),
            Server("Финляндия", "Для игр"),
            Server("Швеция", "На каждый день"),
        )
        feeds["links"] = Feed("links", Server("Польша", "", "vless"), Server("Латвия", "", "hysteria2"))
        feeds["reserve"] = Feed("json", Server("Резерв", "На каждый день"))
    }

    @Synchronized
    override fun answer(request: StubRequest): StubReply {
        val segments = request.path.trim('/').split('/')
        val feed = feeds[segments.first()] ?: return StubReply(404, JSONObject().put("detail", "Подписка не найдена"))
        val hwid = request.header("X-Hwid") ?: return StubReply(400, JSONObject().put("detail", "Нет X-Hwid"))
        if (hwid !in feed.hwids && feed.hwids.size >= feed.maxDevices) {
            return StubReply(200, ByteArray(0), "text/plain", mapOf("x-hwid-max-devices-reached" to "true"))
        }
        feed.hwids += hwid
        val wantsJson = segments.getOrNull(1) == "json"
        return when {
            segments.size > 2 || (segments.size == 2 && !wantsJson) -> StubReply(404, JSONObject())
            feed.format == "json" -> StubReply(200, JSONObject().put("servers", feed.servers.fold(JSONArray()) { list, it -> list.put(json(it)) }))
            wantsJson -> StubReply(404, JSONObject().put("detail", "Только ссылки"))
            else -> StubReply(200, Base64.getEncoder().encode(feed.servers.joinToString("\n", transform = ::link).toByteArray()), "text/plain")
        }
    }

    private fun json(server: Server): JSONObject {
        val outbound = JSONObject().put("tag", "proxy").put("protocol", "vless")
            .put(
                "settings",
                JSONObject().put(
                    "vnext",
                    JSONArray().put(
                        JSONObject().put("address", "localhost").put("port", 443)
                            .put("users", JSONArray().put(JSONObject().put("id", server.secret).put("encryption", "none"))),
                    ),
                ),
            )
            .put("streamSettings", JSONObject().put("network", "ws").put("security", "tls").put("wsSettings", JSONObject().put("path", "/ws")))
        val config = JSONObject()
            .put("dns", JSONObject().put("servers", JSONArray().put("1.1.1.1").put(JSONObject().put("address", "9.9.9.9"))))
            .put("outbounds", JSONArray().put(outbound).put(JSONObject().put("tag", "direct").put("protocol", "freedom")))
        return JSONObject().put("remarks", server.name).put("serverDescription", server.description).put("config", config)
    }

    private fun link(server: Server): String {
        val name = URLEncoder.encode(server.name, "UTF-8").replace("+", "%20")
        return if (server.protocol == "hysteria2") {
            "hysteria2://${server.secret}@localhost:443?sni=localhost#$name"
        } else {
            "vless://${server.secret}@localhost:443?type=ws&security=tls&path=%2Fws&sni=localhost#$name"
        }
    }
}
