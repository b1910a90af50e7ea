/*
 * Stand-in for the account cabinet at https://cabinet.example/api/cabinet (served by Stubs): one
 * account with its subscriptions and devices, Telegram sign-in challenges with an expiry that the
 * bot stand-in confirms, and the access and refresh tokens it issued, which it checks on every
 * call (401 for unknown or expired ones). Routes the app forwards from CabinetCall answer from
 * `data` when the stub has data for them, else 404.
 */
package com.gallerio.mobile.stubs

import java.security.SecureRandom
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class CabinetStub : StubHost {
    class Challenge(val token: String, var expiresAt: Long, var confirmed: Boolean = false)
    class Device(val id: String, val hwid: String, var name: String, var role: String)
    /** lookup: where the cabinet gives the feed URL: "list", "detail" or "info". */
    class Subscription(val id: Long, val tariff: String, var url: String, val lookup: String)
    class Account(val id: Long, val username: String) {
        val devices = mutableListOf<Device>()
        val subscriptions = mutableListOf<Subscription>()
    }

    val botUsername = "ParallaxLoginBot"
    lateinit var account: Account
        private set
    /** Answers for routes the cabinet keeps data for, by "METHOD /path" below /api/cabinet. */
    val data = mutableMapOf<String, JSONObject>()
    private val challenges = mutableMapOf<String, Challenge>()
    private val accessTokens = mutableMapOf<String, Long>()
    private val refreshTokens = mutableSetOf<String>()
    private val random = SecureRandom()
    private var nextDevice = 1

    init {
        reset()
    }

    @Synchronized
    fun reset() {
        account = Account(7001, "parallax_user")
        account.subscriptions += Subscription(101, "Parallax Стандарт", "https://feeds.example/standard", "list")
        account.subscriptions += Subscription(102, "Parallax Ссылки", "https://feeds.example/links", "detail")
        account.subscriptions += Subscription(103, "Parallax Резерв", "https://feeds.example/reserve", "info")
        data.clear()
        data["GET /balance"] = JSONObject().put("balance_kopeks", 15000).put("currency", "RUB")
        challenges.clear()
        accessTokens.clear()
        refreshTokens.clear()
        nextDevice = 1
    }

    /** What the bot does once it gets `/device <token>`: false when no live challenge has it. */
    @Synchronized
    fun confirm(token: String): Boolean {
        val challenge = challenges[token]?.takeIf { it.expiresAt > System.currentTimeMillis() } ?: return false
        challenge.confirmed = true
        return true
    }

    @Synchronized
    fun expireChallenges() = challenges.values.forEach { it.expiresAt = 0 }

    @Synchronized
    fun expireAccessTokens() = accessTokens.keys.forEach { accessTokens[it] = 0 }

    @Synchronized
    fun revokeRefreshTokens() = refreshTokens.clear()

    @Synchronized
    fun addDevice(hwid: String, name: String, role: String): Device =
        Device("dev-${nextDevice++}", hwid, name, role).also { account.devices += it }

    /**
     * A device signs in to the account: one the cabinet knows keeps its role (and takes the new
     * name, if given); a new one is primary only while the account has none, else guest.
     */
    @Synchronized
    fun register(hwid: String, name: String?): Device =
        account.devices.firstOrNull { it.hwid == hwid }?.also { device -> name?.let { device.name = it } }
            ?: addDevice(hwid, name ?: "Android", if (account.devices.none { it.role == "primary" }) "primary" else "guest")

    /** Another phone signs in to this account, with its own hwid. */
    fun signInPhone(name: String): Device = register(secret(16), name)

    @Synchronized
    override fun answer(request: StubRequest): StubReply {
        val path = request.path.removePrefix("/api/cabinet")
        val route = "${request.method} $path"
        when (route) {
            "POST /auth/deeplink/request" -> {
                val token = secret(24)
                challenges[token] = Challenge(token, System.currentTimeMillis() + 300_000)
                return ok(
                    JSONObject().put("token", token).put("bot_username", botUsername).put("expires_in", 300)
                        .put("deep_link", "https://t.me/$botUsername?start=$token"),
                )
            }
            "POST /auth/deeplink/poll" -> {
                val token = request.json().optString("token")
                val challenge = challenges[token] ?: return status(404, "Вход не найден")
                if (challenge.expiresAt <= System.currentTimeMillis()) {
                    challenges.remove(token)
                    return status(410, "Срок входа истёк")
                }
                if (!challenge.confirmed) return StubReply(202, JSONObject().put("status", "pending"))
                challenges.remove(token)
                return ok(issue().put("user", user()))
            }
            "POST /auth/refresh" -> {
                val refresh = request.json().optString("refresh_token")
                if (!refreshTokens.remove(refresh)) return status(401, "Сессия недействительна")
                return ok(issue())
            }
        }
        val bearer = request.header("Authorization")?.removePrefix("Bearer ")
        val expiry = accessTokens[bearer]
        if (expiry == null || expiry <= System.currentTimeMillis()) return status(401, "Требуется вход")
        val caller = account.devices.firstOrNull { it.hwid == request.header("X-Hwid") }
        val managed = Regex("/mobile/devices/([^/]+)(/manager)?").matchEntire(path)
        return when {
            route == "GET /auth/me" -> ok(user())
            route == "POST /auth/logout" -> {
                accessTokens.remove(bearer)
                ok(JSONObject().put("ok", true))
            }
            route == "GET /subscriptions" -> ok(
                JSONObject().put(
                    "subscriptions",
                    account.subscriptions.fold(JSONArray()) { list, item ->
                        list.put(
                            JSONObject().put("id", item.id).put("tariff_name", item.tariff)
                                .put("subscription_url", if (item.lookup == "list") item.url else JSONObject.NULL),
                        )
                    },
                ),
            )
            route.startsWith("GET /subscriptions/") -> {
                val item = account.subscriptions.firstOrNull { "${it.id}" == path.substringAfterLast('/') }
                    ?: return status(404, "Подписка не найдена")
                val detail = JSONObject().put("id", item.id).put("tariff_name", item.tariff)
                if (item.lookup == "detail") detail.put("subscription_url", item.url)
                ok(JSONObject().put("subscription", detail))
            }
            route == "GET /subscription/info" -> {
                val item = account.subscriptions.firstOrNull { "${it.id}" == request.query["subscription_id"] }
                    ?: return status(404, "Подписка не найдена")
                val detail = JSONObject().put("id", item.id)
                if (item.lookup == "info") detail.put("subscription_url", item.url)
                ok(JSONObject().put("data", detail))
            }
            route == "GET /mobile/device" -> caller?.let { ok(view(it)) } ?: status(404, "Устройство не зарегистрировано")
            route == "POST /mobile/device" -> {
                val body = request.json()
                val hwid = body.optString("hwid").ifBlank { return status(400, "Нет идентификатора устройства") }
                ok(view(register(hwid, if (body.has("name")) body.optString("name") else null)))
            }
            managed != null && (request.method == "DELETE" || (request.method == "PUT" && managed.groupValues[2].isNotEmpty())) -> {
                if (caller?.role != "primary") return status(403, "Только управляющее устройство")
                val target = account.devices.firstOrNull { it.id == managed.groupValues[1] } ?: return status(404, "Устройство не найдено")
                val manager = managed.groupValues[2].isNotEmpty()
                if (target === caller && request.method == "DELETE") return status(409, "Это текущее устройство")
                when {
                    !manager -> account.devices.remove(target)
                    request.method == "PUT" -> target.role = "primary"
                    else -> target.role = "guest"
                }
                ok(view(caller))
            }
            else -> data[route.substringBefore('?')]?.let { ok(it) } ?: status(404, "Не найдено")
        }
    }

    private fun issue(): JSONObject {
        val access = secret(32)
        val refresh = secret(32)
        accessTokens[access] = System.currentTimeMillis() + 900_000
        refreshTokens += refresh
        return JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "bearer")
    }

    private fun user() = JSONObject().put("id", account.id).put("username", account.username)
        .put("first_name", "Parallax").put("subscriptions", account.subscriptions.size)

    private fun view(device: Device) = JSONObject().put("role", device.role).put("id", device.id).put(
        "devices",
        account.devices.fold(JSONArray()) { list, item ->
            list.put(JSONObject().put("id", item.id).put("hwid", item.hwid).put("name", item.name).put("role", item.role))
        },
    )

    private fun secret(bytes: Int) =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also(random::nextBytes))

    private fun ok(body: JSONObject) = StubReply(200, body)

    private fun status(code: Int, detail: String) = StubReply(code, JSONObject().put("detail", detail))
}

/*
 * Stand-in for the Telegram bot that confirms a sign-in (a sign-in service: not rebuilt). Sending
 * it the `/device <token>` command that the app copied confirms that login at the cabinet stub.
 */
class TelegramBotStub(private val cabinet: CabinetStub) {
    fun send(command: String): String {
        val token = Regex("/device ([A-Za-z0-9_-]+)").matchEntire(command.trim())?.groupValues?.get(1)
            ?: return "Неизвестная команда"
        return if (cabinet.confirm(token)) "Вход подтверждён, вернитесь в приложение" else "Код входа не найден или истёк"
    }
}
