/*
 * Downloads subscription feeds listed by the account cabinet, turns each feed into proxy profiles,
 * and keeps both the profiles and a display list of subscription entries in a SecureStore named
 * profiles. sync writes new state: it fetches every item's feed, parses JSON configs or share
 * links into Profile objects, gives them stable local ids, saves everything in one write, and only
 * then replaces the in-memory map and array. The constructor reloads that saved JSON and repairs
 * server descriptions that are missing or still hold the fixed placeholder label. find, entry,
 * list and snapshot read only the in-memory state.
 */
package com.gallerio.mobile

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class Profiles(context: Context) {
    /**
     * config holds an outbounds-style proxy configuration; id is a lowercase SHA-256 hex string,
     * or a prefix of one once sync assigns its local id.
     */
    data class Profile(val id: String, val name: String, val description: String, val config: JSONObject, val protocol: String, val address: String)
    /**
     * Carries a user-readable message; when sync throws it, nothing has been saved and the
     * previous state stays in memory and storage.
     */
    class ImportFailure(message: String) : Exception(message)

    /**
     * Status code plus body text; text is empty for any non-2xx response, so callers must check
     * code before using it.
     */
    private data class Download(val code: Int, val text: String)

    /**
     * Redirects are not followed, so a 3xx reply reaches download as a failure status; the
     * 20-second limit covers the whole call, including reading the body.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).callTimeout(20, TimeUnit.SECONDS).build()
    /**
     * Built from ANDROID_ID, or null if that lookup throws, together with the no-backup files
     * directory; it is sent as X-Hwid on every subscription request.
     */
    val hwid = HardwareIdentity.getOrCreate(
        runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }.getOrNull(),
        context.noBackupFilesDir,
    )

    /**
     * Keyed by local profile id; each server object in subscriptions refers to one of these keys
     * through its id field.
     */
    private var profiles: Map<String, Profile> = emptyMap()
    /**
     * Array of entries shaped as {meta, servers}; meta.id is the subscription id used by entry and
     * list.
     */
    private var subscriptions = JSONArray()
    /**
     * Holds one JSON document with entries (the subscriptions array) and profiles (serialized
     * Profile records).
     */
    private val storage = SecureStore(context, "profiles")

    init {
        // Any exception while reading, including a missing key or malformed JSON, wipes storage,
        // so a damaged document is dropped rather than retried on each start.
        runCatching {
            val saved = storage.load()?.let(::JSONObject)
            if (saved != null) {
                val entries = saved.getJSONArray("entries")
                val index = mutableMapOf<String, Profile>()
                val records = saved.getJSONArray("profiles")
                for (position in 0 until records.length()) {
                    val item = records.getJSONObject(position)
                    val id = item.getString("id")
                    val name = item.getString("name")
                    val rawDescription = item.optString("description").trim()
                    // A description that is blank, equal to the name ignoring case, or equal to
                    // the placeholder label counts as no description, so the UI is not shown a
                    // duplicate of the name.
                    val description = if (
                        rawDescription.isBlank() ||
                        rawDescription.equals(name, ignoreCase = true) ||
                        rawDescription.equals("Автоматический выбор", ignoreCase = true)
                    ) {
                        ""
                    } else rawDescription
                    index[id] = Profile(id, name, description, item.getJSONObject("config"), item.getString("protocol"), item.getString("address"))
                }
                profiles = index
                // Stored servers without a usable description are refreshed from their profile and saved again.
                var migrated = false
                // Migration pass: each server whose fullConfig.meta description is empty or the
                // placeholder is rebuilt from its profile, so older saved data picks up cleaned
                // descriptions.
                for (entryPosition in 0 until entries.length()) {
                    val entry = entries.optJSONObject(entryPosition) ?: continue
                    val servers = entry.optJSONArray("servers") ?: continue
                    for (serverPosition in 0 until servers.length()) {
                        val server = servers.optJSONObject(serverPosition) ?: continue
                        // Servers whose id has no matching stored profile are left unchanged.
                        val profile = index[server.optString("id")] ?: continue
                        val serverMeta = server.optJSONObject("fullConfig")?.optJSONObject("meta")
                        val existingDescription = serverMeta?.optString("serverDescription").orEmpty()
                        if (
                            existingDescription.isBlank() ||
                            existingDescription.equals("Автоматический выбор", ignoreCase = true)
                        ) {
                            enrichServer(server, profile)
                            migrated = true
                        }
                    }
                }
                subscriptions = entries
                if (migrated) {
                    // Rewrites storage only when at least one server changed, keeping the profiles
                    // array exactly as it was loaded.
                    val updated = JSONObject().put("entries", entries).put("profiles", records).toString()
                    storage.save(updated)
                }
            }
        }.onFailure { storage.clear() }
    }

    /**
     * Wipes both storage and memory; a later sync starts from nothing.
     */
    fun clear() {
        storage.clear()
        profiles = emptyMap()
        subscriptions = JSONArray()
    }

    fun snapshot(): JSONObject = JSONObject().put("ok", true).put("subscriptions", subscriptions)

    fun find(id: String): Profile? = profiles[id]

    /**
     * Linear scan returning the first entry whose meta.id matches, or null when none does.
     */
    fun entry(id: String): JSONObject? {
        for (position in 0 until subscriptions.length()) {
            val entry = subscriptions.optJSONObject(position) ?: continue
            if (entry.optJSONObject("meta")?.optString("id") == id) return entry
        }
        return null
    }

    /**
     * Returns only the meta object of each entry; entries without meta are skipped.
     */
    fun list(): JSONArray {
        val result = JSONArray()
        for (position in 0 until subscriptions.length()) {
            subscriptions.optJSONObject(position)?.optJSONObject("meta")?.let(result::put)
        }
        return result
    }

    /**
     * Copies the profile's config through a string round trip so that editing meta never changes
     * the Profile's own config. The description goes into both meta and the server object, or is
     * removed from both when empty.
     */
    private fun enrichServer(server: JSONObject, profile: Profile) {
        val config = JSONObject(profile.config.toString())
        val meta = config.optJSONObject("meta") ?: JSONObject().also { config.put("meta", it) }
        if (profile.description.isNotBlank()) {
            meta.put("serverDescription", profile.description)
            server.put("serverDescription", profile.description)
        } else {
            meta.remove("serverDescription")
            meta.remove("description")
            server.remove("serverDescription")
        }
        server.put("name", profile.name)
            .put("remarks", profile.name)
            .put("fullConfig", config)
    }

    /**
     * Runs on the IO dispatcher because download blocks. Any ImportFailure or parse error aborts
     * the whole sync before storage.save, leaving earlier data intact.
     */
    suspend fun sync(items: JSONArray): JSONObject = withContext(Dispatchers.IO) {
        val index = mutableMapOf<String, Profile>()
        val entries = JSONArray()
        for (position in 0 until items.length()) {
            val item = items.optJSONObject(position) ?: continue
            val url = item.optString("subscription_url")
            // Items without a URL, or with the literal text null, are skipped instead of failing.
            if (url.isBlank() || url == "null") continue
            val serviceName = item.optString("tariff_name").takeIf { it.isNotBlank() && it != "null" } ?: "Parallax"
            // A missing or null id falls back to the first 16 hex characters of the URL's digest,
            // so the same URL keeps the same id across syncs.
            val serviceId = if (item.isNull("id")) digest(url).take(16) else item.optString("id")
            val body = download(url)
            val discovered = parse(body)
            // A feed that downloads but yields no profiles fails the whole sync rather than being
            // silently dropped.
            if (discovered.isEmpty()) {
                throw ImportFailure("Сервер подписки не вернул поддерживаемые профили")
            }
            val servers = JSONArray()
            for (profile in discovered) {
                // Local id is the first 24 hex characters of SHA-256 over serviceId:profileId, so
                // the same server in two subscriptions gets distinct, stable ids. Profiles with
                // equal ids collapse into one map entry, with the last one kept.
                val localId = digest("$serviceId:${profile.id}").take(24)
                index[localId] = profile.copy(id = localId)
                val server = JSONObject()
                    .put("id", localId)
                    .put("address", profile.address)
                    .put("protocol", profile.protocol)
                    .put("subscriptionId", serviceId)
                // Picks the first outbound whose protocol matches the profile's; the probe and
                // transport fields below come from it.
                val outbound = profile.config.optJSONArray("outbounds")
                    ?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject).firstOrNull { it.optString("protocol") == profile.protocol } }
                val destination = outbound?.optJSONObject("settings")
                    ?.let { it.optJSONArray("vnext")?.optJSONObject(0) ?: it.optJSONArray("servers")?.optJSONObject(0) ?: it }
                server.put("probeHost", profile.address)
                    .put("probePort", destination?.optInt("port", 443) ?: 443)
                val stream = outbound?.optJSONObject("streamSettings")
                // Builds labels such as vless + ws + tls giving VLESS · WS · TLS; a missing
                // network becomes RAW, and empty or none security is left out.
                val transport = stream?.optString("network").orEmpty().ifBlank { "raw" }
                val security = stream?.optString("security").orEmpty()
                server.put(
                    "transportDescription",
                    listOf(profile.protocol.uppercase(), transport.uppercase(), security.uppercase())
                        .filter { it.isNotBlank() && it != "NONE" }
                        .joinToString(" · "),
                )
                enrichServer(server, profile)
                servers.put(server)
            }
            entries.put(
                JSONObject()
                    .put("meta", JSONObject()
                        .put("id", serviceId)
                        .put("title", serviceName)
                        .put("name", serviceName)
                        .put("url", url)
                        .put("source", "cabinet")
                        .put("lastUpdated", Instant.now().toString()))
                    .put("servers", servers),
            )
        }
        // Fails when items were given but every one was skipped; an empty items array instead
        // saves an empty state.
        if (items.length() > 0 && entries.length() == 0) {
            throw ImportFailure("Кабинет не выдал ссылку подписки")
        }
        // Serializes with the same keys the constructor reads back (id, name, description, config,
        // protocol, address).
        val records = index.values.fold(JSONArray()) { result, profile ->
            result.put(
                JSONObject()
                    .put("id", profile.id)
                    .put("name", profile.name)
                    .put("description", profile.description)
                    .put("config", profile.config)
                    .put("protocol", profile.protocol)
                    .put("address", profile.address),
            )
        }
        // Saved before the fields are assigned, so memory never shows data that failed to save.
        storage.save(JSONObject().put("entries", entries).put("profiles", records).toString())
        profiles = index
        subscriptions = entries
        snapshot()
    }

    /**
     * Blocking call; the URL must be https, on the one accepted host, and without user info,
     * otherwise it is rejected before any request is sent.
     */
    private fun download(url: String): String {
        val parsed = Uri.parse(url)
        if (parsed.scheme != "https" || parsed.host != "feeds.example" || parsed.userInfo != null) {
            throw ImportFailure("Кабинет выдал неподдерживаемый адрес подписки")
        }
        fun fetch(location: String): Download {
            val request = Request.Builder()
                .url(location)
                .header("User-Agent", "Happ/3.0.0")
                .header("Accept-Encoding", "identity")
                .header("Accept-Language", "ru-RU")
                .header("X-Device-Locale", "ru-RU")
                .header("X-Ver-Os", Build.VERSION.RELEASE)
                .header("Accept", "application/json, text/plain, */*")
                .header("X-Hwid", hwid)
                .header("X-Device-Os", "Android")
                .header("X-Device-Model", Build.MODEL)
                .header("X-App-Version", "1.0.0")
                .build()
            // Closes the response on every path, including the early return and the exceptions
            // thrown below.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Download(response.code, "")
                }
                // The device-limit and unsupported-client headers are checked only on successful
                // responses, where they override the 2xx status.
                if (response.header("x-hwid-max-devices-reached").equals("true", true)) {
                    throw ImportFailure("Достигнут лимит устройств подписки. Откройте «Устройства» в кабинете и освободите место для этого устройства.")
                }
                if (response.header("x-hwid-not-supported").equals("true", true)) {
                    throw ImportFailure("Сервер подписки не распознал приложение. Обновите Parallax и повторите попытку.")
                }

                val source = requireNotNull(response.body).source()
                // request returns true only if 4,194,305 bytes can be buffered, so bodies of up to
                // 4 MiB pass and anything larger throws.
                if (source.request(4_194_305)) throw IllegalArgumentException("Слишком большой ответ подписки")
                return Download(response.code, source.readUtf8())
            }
        }

        // The JSON variant of the subscription path is tried first; the plain path is the fallback.
        fun candidate(value: HttpUrl): HttpUrl =
            if (value.pathSegments.lastOrNull() == "json") value else value.newBuilder()
                .apply { if (value.pathSegments.lastOrNull().isNullOrEmpty()) removePathSegment(value.pathSegments.lastIndex) }
                .addPathSegment("json")
                .build()

        val base = url.toHttpUrl()
        val primary = candidate(base)
        val first = fetch(primary.toString())
        // Retries the plain URL only for 404, 406 or 415 and only when it differs from the
        // primary; any other status from the first call is final.
        val download = if (first.code in setOf(404, 406, 415) && primary != base) fetch(base.toString()) else first
        // Redirects land here as well, since the client does not follow them.
        if (download.code !in 200..299) throw ImportFailure("Сервер подписки вернул HTTP ${download.code}")
        return download.text
    }

    /**
     * Tries JSON first and share links second; each format returns an empty list instead of
     * throwing, so an unreadable body yields an empty list.
     */
    internal fun parse(body: String): List<Profile> {
        // Trims whitespace and drops a leading byte-order mark so the first-character checks below
        // see the bracket.
        val input = body.trim().removePrefix("\uFEFF")
        val jsonResult = runCatching {
            when {
                // Items that fail to parse are dropped one by one, so one bad element does not
                // lose the rest.
                input.startsWith("[") -> JSONArray(input).let { array ->
                    (0 until array.length()).mapNotNull { position -> runCatching { parseItem(array.opt(position)) }.getOrNull() }
                }
                // Reads a servers or configs array when present; otherwise the object is treated
                // as a single profile, where any exception empties the whole JSON result.
                input.startsWith("{") -> JSONObject(input).let { object_ ->
                    val array = object_.optJSONArray("servers") ?: object_.optJSONArray("configs")
                    array?.let { candidates -> (0 until candidates.length()).mapNotNull { position -> runCatching { parseItem(candidates.opt(position)) }.getOrNull() } }
                        ?: listOfNotNull(parseItem(object_))
                }
                else -> emptyList()
            }
        }.getOrDefault(emptyList())
        // Falls back to link parsing only when JSON produced nothing, including when the body was
        // valid JSON with no usable outbound.
        if (jsonResult.isNotEmpty()) return jsonResult

        // Otherwise the body is a list of share links, possibly Base64-encoded.
        val text = input.takeIf { it.contains("://") }
            ?: sequenceOf(Base64.DEFAULT, Base64.URL_SAFE).mapNotNull { flags ->
                runCatching { Base64.decode(input, flags).decodeToString() }.getOrNull()
            }.firstOrNull { it.contains("://") }.orEmpty()
        // Each line is parsed on its own and failures are skipped, so blank lines and unsupported
        // schemes simply drop out.
        return text.lineSequence().mapNotNull { line -> runCatching { fromLink(line.trim()) }.getOrNull() }.toList()
    }

    /**
     * Accepts a JSON item or a bare link string; any other type yields null.
     */
    private fun parseItem(item: Any?): Profile? = when (item) {
        is JSONObject -> {
            val config = item.optJSONObject("config") ?: item.optJSONObject("fullConfig") ?: item.optJSONObject("originalJson")
            // Tries the item itself as a config, then its nested config, fullConfig or
            // originalJson, then its link or uri field.
            val profile = fromJson(item) ?: config?.let(::fromJson) ?: fromLink(item.optString("link", item.optString("uri")))
            // Names and descriptions written on the wrapper item take priority over those found
            // inside the config.
            profile?.copy(
                name = firstText(item, "remarks", "remark", "name", "title", "ps")
                    ?: firstText(item, "description")
                    ?: profile.name,
                description = explicitServerDescription(item)
                    ?: config?.let(::explicitServerDescription)
                    ?: profile.description,
            )
        }
        is String -> fromLink(item)
        else -> null
    }

    /**
     * Returns null unless some outbound uses vless, vmess, trojan, shadowsocks or hysteria; the
     * first such outbound decides protocol and address.
     */
    private fun fromJson(config: JSONObject): Profile? {
        val outbound = config.optJSONArray("outbounds")
            ?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) }
            ?.firstOrNull { it.optString("protocol") in setOf("vless", "vmess", "trojan", "shadowsocks", "hysteria") }
            ?: return null
        val destination = outbound.optJSONObject("settings")
        // optString returns an empty string rather than null for a missing key, so the chain moves
        // on only when the vnext or servers array itself is absent.
        val address = destination?.optJSONArray("vnext")?.optJSONObject(0)?.optString("address")
            ?: destination?.optJSONArray("servers")?.optJSONObject(0)?.optString("address")
            ?: destination?.optString("address")
            ?: ""
        // Wildcard listen addresses mark a config that is not a remote server.
        if (address == "0.0.0.0" || address == "::") return null
        val meta = config.optJSONObject("meta")
        // The id is the digest of the whole config text, so identical configs get identical ids.
        return Profile(
            digest(config.toString()),
            firstText(config, "remarks", "remark", "name", "title", "ps")
                ?: meta?.let { firstText(it, "serverDescription", "description") }
                ?: outbound.optString("tag").takeIf { it.isNotBlank() }
                ?: address.ifBlank { "Сервер Parallax" },
            explicitServerDescription(config).orEmpty(),
            config,
            outbound.optString("protocol"),
            address,
        )
    }

    /**
     * Builds an outbound config from a vless, hysteria2 or hy2 link; a missing host or user info,
     * a wildcard host, or any other scheme gives null.
     */
    private fun fromLink(link: String): Profile? {
        val uri = Uri.parse(link)
        fun value(name: String): String = uri.getQueryParameter(name).orEmpty()
        val host = uri.host ?: return null
        if (host == "0.0.0.0" || host == "::") return null
        // A missing port (reported as -1) or an out-of-range port becomes 443.
        val port = uri.port.takeIf { it in 1..65535 } ?: 443
        val secret = uri.userInfo.orEmpty()
        if (secret.isBlank()) return null
        // The fragment after # is the display name; without one the host is used.
        val name = uri.fragment.orEmpty().ifBlank { host }
        val protocol = when (uri.scheme) {
            "vless" -> "vless"
            "hysteria2", "hy2" -> "hysteria"
            else -> return null
        }
        val stream = JSONObject()
        val outbound = JSONObject().put("tag", "proxy").put("protocol", protocol).put("streamSettings", stream)
        if (protocol == "vless") {
            // Rejects links whose user id is not a UUID.
            UUID.fromString(secret)
            // Encryption defaults to none when the link does not set it.
            val user = JSONObject().put("id", secret).put("encryption", value("encryption").ifBlank { "none" })
            if (value("flow").isNotEmpty()) user.put("flow", value("flow"))
            outbound.put("settings", JSONObject().put("vnext", JSONArray().put(JSONObject().put("address", host).put("port", port).put("users", JSONArray().put(user)))))
            val network = value("type").ifBlank { "raw" }
            // tcp is stored as raw, but the when below matches the original query value.
            stream.put("network", if (network == "tcp") "raw" else network).put("security", value("security").ifBlank { "none" })
            when (network) {
                "ws" -> stream.put("wsSettings", JSONObject().put("path", value("path")).put("host", value("host")))
                "grpc" -> stream.put("grpcSettings", JSONObject().put("serviceName", value("serviceName")).put("authority", value("authority")))
                "xhttp", "splithttp" -> {
                    val settings = JSONObject().put("path", value("path")).put("host", value("host")).put("mode", value("mode").ifBlank { "auto" })
                    // An extra value that is not valid JSON throws, and the caller drops the link.
                    value("extra").takeIf(String::isNotEmpty)?.let { settings.put("extra", JSONObject(it)) }
                    stream.put("xhttpSettings", settings)
                }
                "httpupgrade" -> stream.put("httpupgradeSettings", JSONObject().put("path", value("path")).put("host", value("host")))
            }
            // Reality settings take sni, fp (default chrome), pbk, sid and spx from the query.
            if (value("security") == "reality") stream.put("realitySettings", JSONObject().put("serverName", value("sni")).put("fingerprint", value("fp").ifBlank { "chrome" }).put("password", value("pbk")).put("shortId", value("sid")).put("spiderX", value("spx")))
        } else {
            // Hysteria links always use TLS, with the link's user info as the auth value.
            outbound.put("settings", JSONObject().put("version", 2).put("address", host).put("port", port))
            stream.put("network", "hysteria").put("security", "tls").put("hysteriaSettings", JSONObject().put("version", 2).put("auth", secret))
        }
        // For TLS the server name defaults to the host; alpn values are split on commas, so
        // h2,http/1.1 becomes a two-element array.
        if (stream.optString("security") == "tls") {
            stream.put("tlsSettings", JSONObject().put("serverName", value("sni").ifBlank { host }).apply {
                value("fp").takeIf(String::isNotEmpty)?.let { put("fingerprint", it) }
                value("alpn").takeIf(String::isNotEmpty)?.let { put("alpn", JSONArray(it.split(','))) }
            })
        }
        // The link text's digest is the id, and the description always starts empty.
        return Profile(digest(link), name, "", JSONObject().put("outbounds", JSONArray().put(outbound)), protocol, host)
    }

    /**
     * Returns the first trimmed non-blank value among keys in order, treating the text null as
     * missing.
     */
    private fun firstText(obj: JSONObject, vararg keys: String): String? = keys.asSequence()
        .map { obj.optString(it).trim() }
        .firstOrNull { it.isNotBlank() && it != "null" }

    /**
     * Search order: the object's own keys, then its meta, then fullConfig.meta, then
     * originalJson.meta.
     */
    private fun explicitServerDescription(config: JSONObject): String? =
        firstText(config, "serverDescription", "description")
            ?: config.optJSONObject("meta")?.let { firstText(it, "serverDescription", "description") }
            ?: config.optJSONObject("fullConfig")?.optJSONObject("meta")?.let { firstText(it, "serverDescription", "description") }
            ?: config.optJSONObject("originalJson")?.optJSONObject("meta")?.let { firstText(it, "serverDescription", "description") }

    companion object {
        /**
         * Lowercase hex of SHA-256 over the UTF-8 bytes, always 64 characters.
         */
        fun digest(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.encodeToByteArray()).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
