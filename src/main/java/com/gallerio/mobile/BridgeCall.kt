/*
 * Runs one bridge method named by the web page through MainActivity.execute, passing the raw
 * string parsed as a JSON array of arguments. Any failure becomes a user-facing failure object,
 * and the outcome always goes back to the page through window.parallaxReply with this call's id.
 */
package com.gallerio.mobile

import org.json.JSONArray
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException

class BridgeCall(
    private val activity: MainActivity,
    private val method: String,
    private val raw: String,
    private val id: Int,
) {
    suspend fun run() {
        val payload = try {
            activity.execute(method, JSONArray(raw))
        } catch (cause: CancellationException) {
            throw cause
        } catch (error: CabinetApi.CabinetStatus) {
            activity.failure("Кабинет вернул HTTP ${error.status}").put("status", error.status)
        } catch (error: Profiles.ImportFailure) {
            activity.failure(error.message ?: "Не удалось обновить подписку")
        } catch (_: SocketTimeoutException) {
            activity.failure("Сервер не ответил вовремя")
        } catch (_: InterruptedIOException) {
            activity.failure("Сервер не ответил вовремя")
        } catch (_: UnknownHostException) {
            activity.failure("Не удалось найти сервер. Проверь подключение")
        } catch (_: IOException) {
            activity.failure("Соединение с сервером прервалось")
        } catch (_: Exception) {
            activity.failure("Не удалось выполнить действие")
        }
        // Wrapping the result in an object lets any value be embedded as a JS literal.
        val literal = JSONObject().put("value", payload ?: JSONObject.NULL).toString()
        // A null payload reaches JavaScript as null.
        activity.web.evaluateJavascript("window.parallaxReply($id,($literal).value)", null)
    }
}
