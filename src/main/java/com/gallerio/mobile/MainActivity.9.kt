package com.gallerio.mobile

import androidx.activity.ComponentActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

// Excerpt: this file shows part of MainActivity. It covers the authenticated request flow with
// session refresh, the cabinet sync, the cabinet item and subscription URL lookups, and clearing
// the session. The members below are declared in other parts and are used here:
//   private fun getApi(): CabinetApi
//   private fun getProfiles(): Profiles
//   private fun setLastServerId(value: String?)
//   private fun getStore(): SecureStore
//   private fun subscriptionFailure(error: Exception): String
//   private fun setMobileDevice(value: JSONObject): JSONObject
class MainActivity : ComponentActivity() {
    /**
     * Current cabinet session; when null, authenticated fails at once with status 401 and sends no
     * request.
     */
    private var session: CabinetApi.Session? = null
    private val lock = Mutex()
    /**
     * Serializes token refresh so that concurrent 401 responses lead to one refresh call instead
     * of one per caller.
     */
    private val refreshLock = Mutex()

    companion object

    /**
     * Sends the request with the current session. On a 401 it refreshes once under refreshLock and
     * retries with the refreshed session. The retry's result is returned as is, even if it is
     * another 401.
     */
    private suspend fun authenticated(
        method: String,
        route: String,
        body: JSONObject?,
    ): CabinetApi.Result {
        val current = session ?: throw CabinetApi.CabinetStatus(401)
        val result = getApi().call(method, route, body, current)
        if (result.status != 401) return result
        val refreshed =
            refreshLock.withLock {
                // Read again inside the lock because a waiting caller may find the session already
                // replaced or cleared.
                val latest = session ?: throw CabinetApi.CabinetStatus(401)
                // Another caller already refreshed the session while this one waited for the lock.
                if (latest.access != current.access) {
                    latest
                } else {
                    try {
                        getApi().refresh(latest).also {
                            // The refreshed session is saved to the store before it replaces the
                            // in-memory session.
                            getStore().save(it.encode())
                            session = it
                        }
                    } catch (error: CabinetApi.CabinetStatus) {
                        // A 401 or 403 from refresh signs the user out completely. Other statuses
                        // leave the session in place, and the error propagates either way.
                        if (error.status == 401 || error.status == 403) clearSession()
                        throw error
                    }
                }
            }
        return getApi().call(method, route, body, refreshed)
    }

    /**
     * Returns how many items were handed to the profile sync. Any failure other than cancellation
     * becomes an ImportFailure carrying subscriptionFailure's message.
     */
    private suspend fun syncCabinet(): Int {
        return try {
            val items = cabinetItems()
            getProfiles().sync(items)
            items.length()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw Profiles.ImportFailure(subscriptionFailure(error))
        }
    }

    private suspend fun cabinetItems(): JSONArray {
        // If the subscriptions array is missing, the result is an empty array rather than an
        // error.
        val root = CabinetApi.requireSuccess(authenticated("GET", "/cabinet/subscriptions", null))
        val items = root.optJSONArray("subscriptions") ?: JSONArray()
        val result = JSONArray()
        for (i in 0 until items.length()) {
            // Entries that are not objects are dropped, so the result can be shorter than the
            // input.
            val item = items.optJSONObject(i) ?: continue
            val id = item.optLong("id")
            // Only items with a positive id and a missing, null or blank URL get extra lookups, at
            // most two requests each.
            if (id > 0 && (item.isNull("subscription_url") || item.optString("subscription_url").isBlank())) {
                // Falls back to the subscription info route when the detail route has no URL.
                val url =
                    authenticated("GET", "/cabinet/subscriptions/$id", null).body.subscriptionUrl()
                        ?: authenticated("GET", "/cabinet/subscription/info?subscription_id=$id", null)
                            .body
                            .subscriptionUrl()
                // If neither lookup yields a URL, the item is kept without one.
                url?.let { item.put("subscription_url", it) }
            }
            result.put(item)
        }
        return result
    }

    /**
     * Checks four places in order: the top level, then subscription, then data, then
     * data.subscription. For example, {"data":{"subscription_url":"x"}} gives "x".
     */
    private fun JSONObject.subscriptionUrl(): String? {
        val nested = optJSONObject("data")
        val values =
            listOf(
                optString("subscription_url"),
                optJSONObject("subscription")?.optString("subscription_url").orEmpty(),
                nested?.optString("subscription_url").orEmpty(),
                nested?.optJSONObject("subscription")?.optString("subscription_url").orEmpty(),
            )
        // The text "null" is skipped because optString can return it for a JSON null value.
        return values.firstOrNull { it.isNotBlank() && it != "null" }
    }

    /**
     * Clears the stored and in-memory session, marks the device signed out, and resets the
     * profiles and the last server id. authenticated calls this while holding refreshLock.
     */
    private fun clearSession() {
        getStore().clear()
        session = null
        setMobileDevice(JSONObject().put("role", "signed_out"))
        getProfiles().clear()
        setLastServerId(null)
    }
}
