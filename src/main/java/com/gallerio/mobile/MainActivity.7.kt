/*
 * Bridges a WebView page to the cabinet backend. A forced refresh collects profile ids under
 * profileLock, runs syncCabinet and reports each id's progress to the page as
 * background:subscription events. Public login calls keep one pending Telegram login with an
 * absolute expiry and reuse it while it lasts. A successful poll stores the issued session and
 * clears the pending record.
 */
package com.gallerio.mobile

import android.webkit.WebView
import androidx.activity.ComponentActivity
import java.io.IOException
import java.io.InterruptedIOException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private lateinit var web: WebView
  private val lock = Mutex()
  private val profileLock = Mutex()

  companion object {
    private val PUBLIC_ROUTES = setOf<String>()
  }
  private var session: CabinetApi.Session? = null
  /**
   * Holding profileLock for the whole sync makes a second refresh wait rather than overlap. The
   * result is success with the id count, or failure with a user message.
   */
  private suspend fun forceRefreshAllSubscriptions(): JSONObject = profileLock.withLock {
    val ids = getProfiles().list().let { list ->
      val result = mutableListOf<String>()
      for (index in 0 until list.length()) {
        // Missing entries and blank ids are skipped, so two valid profiles plus one blank id give
        // count 2.
        list.optJSONObject(index)?.optString("id")?.takeIf(String::isNotBlank)?.let(result::add)
      }
      result
    }
    if (ids.isEmpty()) return@withLock failure("Войдите в кабинет, чтобы обновить подписку")

    ids.forEach { dispatchBackgroundSubscription(it, "started") }
    try {
      syncCabinet()
      ids.forEach { dispatchBackgroundSubscription(it, "ok") }
      success().put("count", ids.size)
    } catch (error: CancellationException) {
      ids.forEach { dispatchBackgroundSubscription(it, "cancelled") }
      throw error
    } catch (error: Exception) {
      val message = subscriptionFailure(error)
      ids.forEach { id -> dispatchBackgroundSubscription(id, "error", message) }
      failure(message)
    }
  }
  /**
   * InterruptedIOException (timeouts) and UnknownHostException both extend IOException, so they
   * must stay above it or they get the generic connection message.
   */
  private fun subscriptionFailure(error: Exception): String = when (error) {
    is Profiles.ImportFailure -> error.message ?: "Не удалось разобрать подписку"
    is CabinetApi.CabinetStatus -> if (error.status == 401) {
      "Войдите в кабинет, чтобы обновить подписку"
    } else "Кабинет вернул HTTP ${error.status} при обновлении подписки"
    is InterruptedIOException -> "Таймаут обновления подписки"
    is UnknownHostException -> "Не удалось найти сервер подписки. Проверь интернет и DNS"
    is IOException -> "Соединение прервалось при обновлении подписки. Проверь интернет"
    else -> "Не удалось обновить подписку"
  }
  private fun dispatchBackgroundSubscription(id: String, state: String, error: String? = null) {
    // org.json drops a key that is put with null, so events without an error carry no error field.
    val detail = JSONObject().put("id", id).put("state", state).put("error", error)
    // WebView may only be touched on its own thread. The JSON is spliced in as a JavaScript object
    // literal.
    web.post {
      web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('background:subscription',{detail:$detail}))",
        null,
      )
    }
  }
  /**
   * Returns the first server with a matching id across all subscriptions, or null when there is no
   * match or no subscriptions array.
   */
  private fun serverForInterface(id: String): JSONObject? {
    val subscriptions = getProfiles().snapshot().optJSONArray("subscriptions") ?: return null
    for (subscriptionIndex in 0 until subscriptions.length()) {
      val servers = subscriptions.optJSONObject(subscriptionIndex)?.optJSONArray("servers") ?: continue
      for (serverIndex in 0 until servers.length()) {
        servers.optJSONObject(serverIndex)?.takeIf { it.optString("id") == id }?.let { return it }
      }
    }
    return null
  }

  private fun pendingTelegramLogin(): JSONObject? {
    if (session != null) return null
    val value = getPendingLoginStore().load() ?: return null
    val pending = runCatching { JSONObject(value) }.getOrNull() ?: return null
    val remaining = pending.optLong("expires_at") - System.currentTimeMillis()
    if (remaining <= 0) { getPendingLoginStore().clear(); return null }
    // The remaining time is rounded up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2.
    return pending.put("expires_in", (remaining + 999) / 1000)
  }

  private suspend fun publicCall(route: String, payload: JSONObject?): JSONObject {
    if (route !in PUBLIC_ROUTES) return failure("Доступен вход через Telegram")
    // Reuse a still-valid pending login instead of requesting a new one.
    if (route.endsWith("/request")) pendingTelegramLogin()?.let { return success(it) }
    val response = getApi().call("POST", route, payload, null)
    return when (response.status) {
      200 -> {
        val data = response.body
        if (route.endsWith("/poll")) {
          val issued = CabinetApi.Session.decode(data)
          setMobileDevice(JSONObject().put("role", "signed_out"))
          getStore().save(issued.encode())
          session = issued
          getPendingLoginStore().clear()
          refreshMobileDevice(true)
          // The tokens already live in the saved session, so they are removed from the data
          // returned to the page.
          data.remove("access_token")
          data.remove("refresh_token")
        } else {
          // A missing expires_in defaults to 300 s, and values are clamped to 1..600. For example,
          // 900 becomes an expires_at of now plus 600000 ms.
          val expiresIn = data.optLong("expires_in", 300L).coerceIn(1L, 600L)
          data.put("expires_at", System.currentTimeMillis() + expiresIn * 1000)
          getPendingLoginStore().save(data.toString())
        }
        success(data)
      }
      202 -> success().put("pending", true)
      410 -> {
        // Forget the stored pending login only when it is the one that expired.
        val pending = pendingTelegramLogin()
        if (pending?.optString("token") == payload?.optString("token")) getPendingLoginStore().clear()
        failure("Срок входа истёк")
      }
      else -> failure("Кабинет вернул HTTP ${response.status}")
    }
  }
}
