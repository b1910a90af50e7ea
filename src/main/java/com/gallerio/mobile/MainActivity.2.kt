package com.gallerio.mobile

import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import java.io.ByteArrayInputStream
import java.net.URLConnection
import java.security.SecureRandom
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private var session: CabinetApi.Session? = null
    internal lateinit var web: WebView
    private val vpnLock = Mutex()
    private var lastStatus: ParallaxVpnService.State? = null
    private val lock = Mutex()
    private var mobileDevice: JSONObject? = null

    companion object {
        private fun secret(alphabet: String, random: SecureRandom, length: Int) =
            String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = store.load()
            ?.let { runCatching { CabinetApi.Session.decode(JSONObject(it)) }.getOrNull() }
        session?.let { saved ->
            preferences.getString("tile_device_role", null)
                ?.takeIf { it in setOf("primary", "guest", "unregistered") }
                ?.let { mobileDevice = JSONObject().put("role", it) }
        }
        web = WebView(this).apply { clearCache(true) }
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.webViewClient = object : WebViewClient() {
            // Serves the bundled interface assets for the virtual host; every other request is refused.
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                if (request.url.scheme != "https" || request.url.host != "parallax.local" ||
                    request.method != "GET"
                ) return blocked()
                val raw = request.url.path.orEmpty().trimStart('/').ifBlank { "index.html" }
                if (raw.split('/').any { it == ".." || it == "." } || raw.contains('\\')) return blocked()
                return runCatching {
                    val type = when (raw.substringAfterLast('.')) {
                        "css" -> "text/css"; "js" -> "text/javascript"; "svg" -> "image/svg+xml"
                        "woff2" -> "font/woff2"; "woff" -> "font/woff"
                        else -> URLConnection.guessContentTypeFromName(raw) ?: "application/octet-stream"
                    }
                    WebResourceResponse(type, "UTF-8", assets.open("interface/$raw"))
                }.getOrElse { blocked() }
            }
            private fun blocked() = WebResourceResponse(
                "text/plain", "UTF-8", 403, "Blocked", emptyMap(), ByteArrayInputStream(ByteArray(0))
            )
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        }
        web.addJavascriptInterface(Bridge(), "ParallaxNative")
        setContentView(web)
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                web.evaluateJavascript("window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape'}))", null)
            }
        })
        web.loadUrl("https://parallax.local/index.html")
        requestBackgroundOperationExemption()
        lifecycleScope.launch { checkForAppUpdate() }
        if (connectFromTile && savedInstanceState == null) {
            lifecycleScope.launch {
                val serverId = lastServerId ?: return@launch
                runCatching { fetchRemoteMobileControl() }
                val result =
                    vpnLock.withLock {
                        if (ParallaxVpnService.status.state == "connected") success() else connectVpn(serverId)
                    }
                if (!result.optBoolean("")) {
                    Toast.makeText(this@MainActivity, result.optString("error"), Toast.LENGTH_LONG).show()
                }
            }
        }
        lifecycleScope.launch {
            while (true) {
                delay(400)
                ParallaxVpnService.status.takeIf { it != lastStatus }?.let { status ->
                    lastStatus = status
                    val detail = JSONObject().put("state", status.state).put("serverId", status.server)
                        .put("error", status.detail).put("mode", "")
                    web.evaluateJavascript(
                        "window.dispatchEvent(new CustomEvent('vpnclient-native-status',{detail:$detail}))",
                        null,
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        web.removeJavascriptInterface("ParallaxNative")
        web.destroy()
        super.onDestroy()
    }

    private fun settings(): JSONObject {
        val preferences = preferences
        val stored = preferences.getString("settings", "{}") ?: "{}"
        return JSONObject(stored).also { json ->
            if (!json.has("theme")) json.put("theme", "ember")
            json.put("accent", "cosmos")
            if (!json.has("hideBalancers")) json.put("hideBalancers", false)
            if (!json.has("defaultMode")) json.put("defaultMode", "")
            if (!json.has("proxyAuthEnabled")) json.put("proxyAuthEnabled", true)
            if (json.optBoolean("proxyAuthEnabled", true) &&
                (json.optString("proxyUsername").isBlank() || json.optString("proxyPassword").isBlank())
            ) {
                val random = SecureRandom()
                if (json.optString("proxyUsername").isBlank()) json.put(
                    "proxyUsername",
                    secret("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789", random, 8),
                )
                if (json.optString("proxyPassword").isBlank()) json.put(
                    "proxyPassword",
                    secret("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789", random, 24),
                )
            }
            if (stored != json.toString()) {
                preferences.edit().putString("settings", json.toString()).commit()
            }
        }
    }
}
