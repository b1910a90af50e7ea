/*
 * Wraps a cabinet JSON API for a mobile client: a deeplink challenge is requested, then polled
 * until it yields tokens kept as a Session, which authorizes profile, subscription and generic
 * calls. Every call goes through request, which runs blocking OkHttp on the IO dispatcher, adds
 * headers by path and parses any JSON reply. Callers needing HTTP 200 use requireSuccess, which
 * throws CabinetStatus otherwise.
 */
package com.gallerio.mobile

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener

class CabinetApi(private val hwid: String) {
    data class Challenge(val token: String, val bot: String, val seconds: Int)

    data class Session(val access: String, val refresh: String) {
        fun encode(): String = JSONObject().put("access_token", access).put("refresh_token", refresh).toString()
        companion object {
            // Missing keys throw from getString and blank tokens fail require, so no half-filled
            // Session is returned.
            fun decode(json: JSONObject) = Session(json.getString("access_token"), json.getString("refresh_token")).apply {
                require(access.isNotBlank() && refresh.isNotBlank())
            }
        }
    }

    /**
     * The data field keeps the parsed top-level value, which may be an array, while body falls
     * back to an empty object.
     */
    data class Result(val status: Int, val body: JSONObject, val data: Any = body)
    class CabinetStatus(val status: Int) : Exception("Кабинет вернул HTTP $status")

    /**
     * Redirects are not followed, so a 3xx reply reaches the caller as its own status.
     */
    private val client = OkHttpClient.Builder().followRedirects(false).callTimeout(15, TimeUnit.SECONDS).build()

    companion object {
        fun Result.requireSuccess(): JSONObject {
            if (status != 200) throw CabinetStatus(status)
            return body
        }
    }

    suspend fun challenge(): Challenge {
        val body = request("/auth/deeplink/request", JSONObject()).requireSuccess()
        val token = body.getString("token")
        val bot = body.getString("bot_username").removePrefix("@")
        require(Regex("[A-Za-z0-9_-]{16,128}").matches(token) && Regex("[A-Za-z0-9_]{5,32}").matches(bot))
        // A missing expires_in gives 120 seconds, and out-of-range values are clamped, e.g. 0
        // becomes 1 and 3600 becomes 600.
        return Challenge(token, bot, body.optInt("expires_in", 120).coerceIn(1, 600))
    }
    /**
     * No requireSuccess here, so the caller must read the status itself.
     */
    suspend fun poll(challenge: Challenge) = request("/auth/deeplink/poll", JSONObject().put("token", challenge.token))
    suspend fun refresh(session: Session) = Session.decode(request("/auth/refresh", JSONObject().put("refresh_token", session.refresh)).requireSuccess())
    suspend fun profile(session: Session) = request("/auth/me", session = session)
    suspend fun subscriptions(session: Session) = request("/subscriptions", session = session)
    /**
     * The base URL already ends in /cabinet, so "/cabinet/subscriptions" becomes "/subscriptions".
     */
    suspend fun call(method: String, route: String, payload: JSONObject?, session: Session?) =
        request(route.removePrefix("/cabinet"), payload, session, method)

    private suspend fun request(
        path: String,
        payload: JSONObject? = null,
        session: Session? = null,
        method: String = if (payload == null) "GET" else "POST",
    ): Result = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url("https://cabinet.example/api/cabinet$path").header("Accept", "application/json")
        if (path.startsWith("/mobile/device")) builder.header("X-Hwid", hwid)
        if (path == "/auth/deeplink/request") builder.header("X-Parallax-Mobile", "1")
        session?.let { builder.header("Authorization", "Bearer ${it.access}") }
        // POST, PUT and PATCH always send a body, an empty object when payload is null; other
        // methods drop any payload.
        val body = if (method in setOf("POST", "PUT", "PATCH")) (payload ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()) else null
        builder.method(method, body)
        client.newCall(builder.build()).execute().use {
            val text = it.body?.string() ?: ""
            // Unparseable bodies fall back to an empty object
            val value = runCatching { JSONTokener(text).nextValue() }.getOrNull() ?: JSONObject()
            Result(it.code, value as? JSONObject ?: JSONObject(), value)
        }
    }
}
