/*
 * Hosts the app's WebView screen and holds the state behind it: the cabinet session, the VPN
 * status, app update data, maintenance names and the saved last server. The two result launchers
 * finish whichever CompletableDeferred is pending, so a caller stores a fresh deferred before it
 * launches and then awaits it. Each Mutex guards its own kind of work. On resume, the activity can
 * open this app's system details screen once, then posts a resume event to the page.
 */
package com.gallerio.mobile

import android.Manifest
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.PersistableBundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.gallerio.mobile.CabinetApi.Companion.requireSuccess
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLConnection
import java.net.UnknownHostException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

@Suppress("SetJavaScriptEnabled")
open class MainActivity: ComponentActivity() {
    /**
     * Null means no cabinet login. CabinetAuthenticated reports whether it is set, and
     * CabinetImportSubscriptionURL throws CabinetStatus(401) while it is null. When it is null,
     * authenticated fails at once with status 401 and sends no request.
     */
    private var session: CabinetApi.Session? = null
    private val profiles by lazy { Profiles(this) }
    /**
     * Lazy and read from profiles.hwid, so the first use of api also creates Profiles.
     */
    private val api by lazy { CabinetApi(profiles.hwid) }
    /**
     * Non-null only while a VPN consent dialog is pending. The launcher callback completes it, and
     * connectVpn checks it so that a second connect fails instead of opening another dialog.
     */
    private var consent: CompletableDeferred<Boolean>? = null
    private var notificationConsent: CompletableDeferred<Boolean>? = null
    /**
     * Launchers are field initializers because they must be registered before the activity reaches
     * STARTED. Completes the pending consent with true only when the result code is RESULT_OK; if no
     * deferred is stored, the result is dropped.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { consent?.complete(it.resultCode == RESULT_OK) }
    /**
     * Passes the granted flag to the pending notificationConsent, if one is set.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { notificationConsent?.complete(it) }
    private val vpnLock = Mutex()
    private val websitePingLock = Mutex()
    private var lastStatus = ParallaxVpnService.State("disconnected")
    private val lock = Mutex()
    private val profileLock = Mutex()
    /**
     * Serializes token refresh so that concurrent 401 responses lead to one refresh call instead
     * of one per caller.
     */
    private val refreshLock = Mutex()
    private val store by lazy { SecureStore(this) }
    private val pendingLoginStore by lazy {
        SecureStore(this, "pending_telegram_login")
    }
    internal val preferences: SharedPreferences by lazy {
        getSharedPreferences("interface", MODE_PRIVATE)
    }
    /**
     * Starts as signed_out until device data replaces it.
     */
    private var mobileDevice: JSONObject = JSONObject().put("role", "signed_out")
    // These update fields are marked Volatile so a write on one thread is seen by reads on other
    // threads.
    /**
     * Holds the running download so cancelAppUpdate, which takes no lock, can cancel it from
     * another thread; volatile makes the write visible there.
     */
    @Volatile
    private var appUpdateCall: Call? = null
    /**
     * Replaced as a whole by updateState. It starts empty, and updateStatusSnapshot treats a status
     * without "configured" as the default idle state. InstallAppUpdate reads its state and version
     * fields.
     */
    @Volatile
    private var appUpdateStatus = JSONObject()
    /**
     * Serializes downloads so that only one of them writes the shared target file at a time.
     */
    private val appUpdateLock = Mutex()
    /**
     * Holds the last fetched manifest, stored even when its version is not newer than the installed
     * one. Set by the first download when no check ran, and reused by later downloads and by
     * cancellation to report the pending version and notes.
     */
    @Volatile
    private var appUpdateManifest: JSONObject? = null
    /**
     * Starts one check interval below 0, so it is at least that interval below any non-negative
     * clock reading. Compared with SystemClock.elapsedRealtime, so it is unaffected by wall-clock
     * changes. It is set before the fetch, so failed checks also count toward the throttle.
     */
    private var lastUpdateCheck = -MIN_AUTO_UPDATE_CHECK_INTERVAL_MS
    /**
     * Replaced as a whole set on each fetch that has a maintenanceNames array, and left unchanged
     * when the array is absent.
     */
    private var maintenanceNames = emptySet<String>()
    private val maintenanceLock = Mutex()
    private var openUnusedAppSettingsOnResume = false
    /**
     * Subclasses can read this, but only this class can change it.
     */
    protected var connectFromTile = false
        private set
    internal lateinit var web: WebView
    /**
     * Kept in the interface preferences under last_server; apply() writes asynchronously, and
     * setting null removes the key.
     */
    private var lastServerId: String?
        get() = preferences.getString("last_server", null)
        set(value) = preferences.edit().putString("last_server", value).apply()

    override fun onResume() {
        super.onResume()
        // The flag is cleared before the settings screen starts, so each request opens it only
        // once.
        if (openUnusedAppSettingsOnResume) {
            openUnusedAppSettingsOnResume = false
            startActivity(
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                )
            )
        }
        // Let the web page know the app came back to the foreground.
        val target = if (::web.isInitialized) web else return
        // The return above skips the event if web has not been assigned yet; post runs the script
        // later on the view's UI thread.
        target.post {
            web.evaluateJavascript(
                "window.dispatchEvent(new Event('vpnclient-native-resume'))",
                null
            )
        }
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
        connectFromTile = intent.getBooleanExtra(ParallaxTileService.EXTRA_CONNECT, false)
        if (connectFromTile && savedInstanceState == null) {
            lifecycleScope.launch {
                val serverId = lastServerId ?: return@launch
                runCatching { fetchRemoteMobileControl() }
                val result =
                    vpnLock.withLock {
                        if (ParallaxVpnService.status.state == "connected") success() else connectVpn(serverId)
                    }
                if (!result.optBoolean("ok")) {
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
    /*
     * Saves settings, prompts once for background-run exemptions, and checks a remote JSON manifest
     * for a newer app build. saveSettings merges a patch into the stored settings JSON and fills in
     * generated proxy credentials when they are blank. The update check runs under appUpdateLock: it
     * reads a status snapshot, may skip, then records the state as checking, fetches the manifest on
     * the IO dispatcher, and publishes idle, available or error through updateState. Every status read
     * or returned is a copy of appUpdateStatus, so callers cannot change the stored status.
     */
    private fun saveSettings(patch: JSONObject): JSONObject {
        // Draws each character independently from the alphabet using
        // SecureRandom.nextInt(alphabet.length), which gives a uniform index.
        fun secret(
            alphabet: String,
            random: SecureRandom,
            length: Int,
        ) = buildString(length) { repeat(length) { append(alphabet[random.nextInt(alphabet.length)]) } }

        // The ping URL is checked before anything is merged, so an invalid value returns a failure and
        // leaves the stored settings untouched. A valid value replaces the raw input in the caller's
        // patch object.
        if (patch.has("pingCustomUrl")) {
            val cleanPingUrl = websitePingUrl(patch.optString("pingCustomUrl")) ?: return failure("Введи домен или HTTPS-адрес сайта, например telegram.org")
            patch.put("pingCustomUrl", cleanPingUrl)
        }
        val settings = settings()
        // Patch keys overwrite the current values, and keys absent from the patch keep their stored
        // values.
        patch.keys().forEach { key -> settings.put(key, patch.get(key)) }
        // Proxy auth counts as enabled when the key is missing. Blank credentials are generated, for
        // example "px-" plus 8 characters for the username and 24 characters for the password.
        // Existing credentials are never replaced.
        if (settings.optBoolean("proxyAuthEnabled", true)) {
            val random = SecureRandom()
            if (settings.optString("proxyUsername").isBlank()) settings.put("proxyUsername", "px-${secret("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789", random, 8)}")
            if (settings.optString("proxyPassword").isBlank()) settings.put("proxyPassword", secret("ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789", random, 24))
        }
        // commit writes synchronously, so a false result can be reported at once. On success the
        // settings are re-read from preferences rather than returned from the local merge.
        if (!preferences.edit().putString("settings", settings.toString()).commit()) return failure("Не удалось сохранить настройки")
        return settings()
    }

    // Accepts a domain or an HTTPS address, e.g. telegram.org, and gives the absolute HTTPS URL
    // to ping, or null for anything else: blank text, other schemes, user info or no host.
    private fun websitePingUrl(value: String): String? {
        val text = value.trim()
        val candidate = if ("://" in text) text else "https://$text"
        val url = candidate.toHttpUrlOrNull() ?: return null
        return candidate.takeIf { url.isHttps && url.username.isEmpty() && url.password.isEmpty() }
    }

    private fun requestBackgroundOperationExemption() {
        val powerManager = getSystemService(PowerManager::class.java)
        if (powerManager.isIgnoringBatteryOptimizations(packageName)) return
        if (preferences.getBoolean(BATTERY_PROMPTED, false)) return
        // The flag is set before the dialog is shown, so dismissing it or pressing "Позже" still
        // prevents any later prompt.
        preferences.edit().putBoolean(BATTERY_PROMPTED, true).apply()
        AlertDialog
            .Builder(this)
            .setTitle("Разрешить работу VPN в фоне?")
            .setMessage(
                "Отключите для Parallax оптимизацию батареи и параметр «Приостанавливать работу приложения, если оно не используется». " +
                    "Иначе Android может остановить VPN при выключенном экране.",
            ).setNegativeButton("Позже", null)
            .setPositiveButton("Настроить") { _, _ ->
                openUnusedAppSettingsOnResume = true
                val requestOpened =
                    runCatching {
                        startActivity(
                            Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:$packageName"),
                            ),
                        )
                    }.isSuccess
                // If the exemption request screen cannot be started, the resume flag is cleared and the
                // app details screen is opened directly.
                if (!requestOpened) {
                    openUnusedAppSettingsOnResume = false
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                }
            }.show()
    }

    private fun updateState(
        state: String,
        error: String? = null,
        extra: JSONObject? = null,
    ): JSONObject {
        val appState =
            JSONObject()
                .put("state", state)
                .put("currentVersion", packageManager.getPackageInfo(packageName, 0).versionName ?: "")
                .put("configured", true)
                .put("channel", "stable")
        error?.takeIf(String::isNotBlank)?.let { appState.put("error", it) }
        // Extra keys are applied last, so they can override the base fields.
        extra?.keys()?.forEach { key -> appState.put(key, extra.get(key)) }
        appUpdateStatus = appState
        // The string round-trip returns a copy, so changes by the caller do not reach the stored
        // status.
        return JSONObject(appState.toString())
    }

    private fun updateStatusSnapshot(): JSONObject {
        val status = JSONObject(appUpdateStatus.toString())
        if (!status.has("configured")) {
            status
                .put("state", "idle")
                .put("currentVersion", packageManager.getPackageInfo(packageName, 0).versionName ?: "")
                .put("configured", true)
                .put("channel", "stable")
        }
        return status
    }

    // Redirects are not followed for update traffic.
    private fun updateClient(timeoutSeconds: Long = 30L): OkHttpClient =
        OkHttpClient
            .Builder()
            .followRedirects(false)
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(180L, TimeUnit.SECONDS)
            .writeTimeout(30L, TimeUnit.SECONDS)
            .callTimeout(timeoutSeconds, TimeUnit.SECONDS)
            .build()

    private suspend fun fetchUpdateManifest(): JSONObject =
        withContext(Dispatchers.IO) {
            val response =
                updateClient().newCall(
                    Request
                        .Builder()
                        .url(APP_UPDATE_MANIFEST)
                        .header("Accept", "application/json")
                        .build(),
                ).execute()
            response.use {
                // A non-2xx response throws IllegalStateException with the HTTP code. An empty body makes
                // the JSONObject constructor throw. checkForAppUpdate turns both into the error state.
                check(it.isSuccessful) { "Манифест обновления: HTTP ${it.code}" }
                JSONObject(it.body?.string().orEmpty())
            }
        }

    private suspend fun checkForAppUpdate(force: Boolean = false): JSONObject =
        appUpdateLock.withLock {
            val now = SystemClock.elapsedRealtime()
            val snapshot = updateStatusSnapshot()
            // Skip while an update is in progress, or when an unforced check ran too recently.
            if (snapshot.optString("state") in setOf("downloading", "verifying", "downloaded") ||
                (!force && now - lastUpdateCheck < MIN_AUTO_UPDATE_CHECK_INTERVAL_MS)
            ) {
                return@withLock snapshot
            }
            lastUpdateCheck = now
            updateState("checking")
            try {
                val manifest = fetchUpdateManifest()
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                val current = packageVersionCode(packageInfo)
                // A missing versionCode or versionName throws, and the catch below reports it as an error
                // state.
                val latest = manifest.getLong("versionCode")
                appUpdateManifest = manifest
                if (latest <= current) {
                    updateState("idle", extra = JSONObject().put("message", "Установлена последняя версия"))
                } else {
                    updateState(
                        "available",
                        extra =
                            JSONObject()
                                .put("version", manifest.getString("versionName"))
                                .put("size", 0L)
                                .put("notes", manifest.optString("notes", "")),
                    )
                }
            } catch (e: Exception) {
                // If the exception has no message, the fixed text is stored as the error instead.
                updateState("error", e.message ?: "Не удалось проверить обновление")
            }
        }

    /*
     * Downloads, verifies and hands off an app update APK from inside the activity. downloadAppUpdate
     * runs under appUpdateLock on the IO dispatcher. It takes a cached or freshly fetched manifest and
     * streams the APK into the cache directory, reporting progress through updateState. It then checks
     * the file's size, SHA-256 digest, package name, version code and signing certificate against the
     * manifest. cancelAppUpdate cancels the call held in appUpdateCall, which makes the download's
     * catch block discard the partial file, and installUpdate passes the verified file to the system
     * installer through FileProvider.
     */
    private suspend fun downloadAppUpdate(): JSONObject = appUpdateLock.withLock {
        withContext(Dispatchers.IO) {
            var call: Call? = null
            try {
                val manifest = appUpdateManifest ?: fetchUpdateManifest().also {
                    appUpdateManifest = it
                }
                val code = manifest.getLong("versionCode")
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                // Only a strictly newer versionCode proceeds; an equal one fails here and is
                // reported as an error through the catch block.
                check(code > packageVersionCode(packageInfo)) {
                    "Установлена последняя версия"
                }

                val apkUrl = manifest.getString("apkUrl")
                val expectedSha = manifest.getString("sha256").lowercase(Locale.ROOT)
                val expectedSigner = manifest.getString("signerSha256").lowercase(Locale.ROOT)
                check(apkUrl.startsWith("https://profile.updates.example/mobile/")) {
                    "Недопустимый адрес обновления"
                }

                // The path is fixed, so deleting first keeps a leftover file from an earlier
                // attempt from being mistaken for this download.
                val target = File(cacheDir, "updates/app-update.apk").apply {
                    parentFile?.mkdirs()
                    delete()
                }

                call = updateClient(timeoutSeconds = 1_200).newCall(Request.Builder().url(apkUrl).build())
                appUpdateCall = call
                updateState("downloading", extra = JSONObject().put("version", manifest.getString("versionName")))
                call.execute().use { response ->
                    check(response.isSuccessful) { "APK: HTTP ${response.code}" }
                    val body = requireNotNull(response.body)
                    val expectedSize = body.contentLength()
                    // contentLength is -1 when the length is unknown, so a response without a
                    // length is rejected along with empty and oversized ones.
                    check(expectedSize in 1..100_000_000) { "Некорректный размер APK" }
                    target.outputStream().use { output ->
                        var downloaded = 0L
                        body.byteStream().use { input ->
                            val buffer = ByteArray(128 * 1024)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                downloaded += read
                                // Report the first chunk, the end, and every 512 KiB boundary crossed.
                                if (downloaded == read.toLong() || downloaded >= expectedSize || downloaded % 524_288 < read) {
                                    // With 100,000-byte reads, the chunk that takes downloaded
                                    // from 500,000 to 600,000 reports, since 600,000 mod 524,288
                                    // is 75,712, which is below 100,000.
                                    updateState(
                                        "downloading",
                                        extra = JSONObject()
                                            .put("version", manifest.getString("versionName"))
                                            .put("bytes", downloaded)
                                            .put("size", expectedSize),
                                    )
                                }
                            }
                            // Catches a stream that ends early without an error.
                            check(downloaded == expectedSize) {
                                "Загрузка APK завершилась не полностью"
                            }
                        }
                    }
                }

                updateState("verifying", extra = JSONObject().put("version", manifest.getString("versionName")))
                // The hash is computed from the file on disk, so it covers exactly the bytes that
                // will be installed.
                val digest = MessageDigest.getInstance("SHA-256")
                target.inputStream().buffered().use { input ->
                    val buffer = ByteArray(32 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                // Masking with 0xff stops negative bytes from sign-extending: byte -1 becomes 255
                // and prints as "ff". The lowercase output matches the lowercased manifest values.
                val actualSha = digest.digest().joinToString("") { byte ->
                    "%02x".format(byte.toInt() and 0xff)
                }
                check(actualSha == expectedSha) { "Контрольная сумма APK не совпала" }

                val installedPackageFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
                // Parses the archive without installing it; a null result means the file is not a
                // readable package.
                val archive = packageManager.getPackageArchiveInfo(target.absolutePath, installedPackageFlags)
                    ?: throw IllegalStateException("APK повреждён")
                // The archive's version must equal the manifest code, not merely be newer than the
                // installed one.
                check(archive.packageName == packageName && packageVersionCode(archive) == code) {
                    "Версия или пакет APK не совпадает"
                }
                val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    archive.signingInfo?.apkContentsSigners
                } else {
                    @Suppress("DEPRECATION")
                    archive.signatures
                }
                // Only the first signer's certificate is hashed. A missing signature list yields
                // null, which never equals the expected string, so the check fails.
                val actualSigner = signatures?.firstOrNull()?.toByteArray()
                    ?.let { MessageDigest.getInstance("SHA-256").digest(it) }
                    ?.joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
                check(actualSigner == expectedSigner) { "Подпись APK не совпала" }

                updateState(
                    "downloaded",
                    extra = JSONObject()
                        .put("version", manifest.getString("versionName"))
                        .put("bytes", target.length())
                        .put("size", target.length())
                        .put("notes", manifest.optString("notes", "")),
                )
            } catch (e: Exception) {
                // Cancellation surfaces as an exception from execute or the stream read. Checking
                // the call separates a user cancel, which drops the partial file and returns to
                // the available state, from a real failure.
                if (call?.isCanceled() == true) {
                    File(cacheDir, "updates/app-update.apk").delete()
                    val pending = appUpdateManifest
                    updateState(
                        "available",
                        extra = JSONObject()
                            .put("version", pending?.optString("versionName") ?: "")
                            .put("notes", pending?.optString("notes") ?: ""),
                    )
                } else {
                    updateState("error", e.message ?: "Не удалось загрузить обновление")
                }
            } finally {
                // The identity check means this download only clears its own call.
                if (appUpdateCall === call) appUpdateCall = null
            }
        }
    }

    /**
     * Neither suspending nor locked, so it can run while a download holds appUpdateLock; the
     * download's catch block then reports the same available state.
     */
    private fun cancelAppUpdate(): JSONObject {
        appUpdateCall?.cancel()
        val pending = appUpdateManifest
        return updateState(
            "available",
            extra = JSONObject()
                .put("version", pending?.optString("versionName") ?: "")
                .put("notes", pending?.optString("notes") ?: ""),
        )
    }

    private fun installUpdate(apk: File): Boolean {
        // Without permission it opens the settings screen for this package and returns false, so
        // the caller must call again once access is granted.
        if (!packageManager.canRequestPackageInstalls()) {
            startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:$packageName"),
                ),
            )
            return false
        }
        // The authority must match a FileProvider registered as the package name plus ".provider";
        // the read grant lets the installer open the content URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.provider", apk)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        return true
    }

    /**
     * On P and later, longVersionCode also carries versionCodeMajor in its upper 32 bits; older
     * releases only have the int versionCode.
     */
    private fun packageVersionCode(info: android.content.pm.PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()

    /*
     * Serves as the native end of a bridge: execute maps a method name and a JSON argument array to a
     * result, which is a JSONObject, JSONArray, string, boolean or null. Calls that touch shared state
     * are serialized by separate mutexes: vpnLock for connect and disconnect, profileLock for
     * subscription sync, lock for device and account calls, refreshLock for clearing the session, and
     * websitePingLock for website pings. Blocking socket and ping work runs on Dispatchers.IO. Names
     * that no branch matches get a failure result rather than an exception.
     */
    // Dispatches a named client call, running it under the lock it needs, and returns its result.
    internal suspend fun execute(method: String, args: JSONArray): Any? = when (method) {
        "GetBranding" -> JSONObject().put("name", "Parallax")
        "GetVersion" -> packageManager.getPackageInfo(packageName, 0).versionName
        "GetPlatform" -> "android"
        "GetHwid" -> profiles.hwid
        "FrontendReady", "CabinetSyncSubscriptions", "CabinetClearCache" -> {
            // Three names share this branch, but only CabinetSyncSubscriptions does any work; the
            // other two just return success.
            if (method == "CabinetSyncSubscriptions") profileLock.withLock {
                val count = syncCabinet()
                success().put("cabinet_count", count).put("subscriptions", profiles.snapshot())
            } else success()
        }
        "GetStartupSnapshot" -> profiles.snapshot().put("settings", settings())
        "GetSettings" -> settings()
        "GetMobileDevice" -> lock.withLock { refreshMobileDevice() }
        "GetRemoteMobileControl" -> fetchRemoteMobileControl()
        "SetSettings" -> saveSettings(args.getJSONObject(0))
        "GetEffectiveDNSServers" -> {
            // Builds the DNS list from the config of the last selected profile.
            val serverId = lastServerId
            val profile = serverId?.let { profiles.find(it) }
            effectiveDnsServers(profile?.config)
        }
        "GetLastXrayLog" -> ""
        "XrayExists" -> File(applicationInfo.nativeLibraryDir, "libxcore.so").canExecute()
        "GetPendingTelegramLogin" -> lock.withLock { pendingTelegramLogin()?.let { success(it) } }
        "ListSubscriptions" -> profiles.list()
        "GetLastServer" -> lastServerId?.let { serverForInterface(it)?.let { server -> JSONObject().put("server", server) } }
        "SetLastServer" -> {
            // The id may arrive as an object with an id field or as a plain string argument.
            val id = args.optJSONObject(0)?.optString("id") ?: args.optString(0)
            // Only an id that profiles.find resolves is stored, so the last server always names a
            // known profile.
            if (profiles.find(id) == null) failure("Сервер недоступен") else { lastServerId = id; success() }
        }
        "GetConnectionStatus" -> ParallaxVpnService.status.let {
            JSONObject().put("state", it.state).put("serverId", it.server).put("mode", "tun").put("error", it.detail)
        }
        "GetNativeConnectionSnapshot" -> ParallaxVpnService.status.let {
            // Uses elapsedRealtime, so changes to the wall clock do not skew the duration; it is 0
            // when there is no connect time.
            val elapsed = it.connectedSinceElapsedMs?.let { start -> SystemClock.elapsedRealtime() - start } ?: 0L
            JSONObject().put("state", it.state).put("serverId", it.server).put("connectionElapsedMs", elapsed).put("detail", it.detail)
        }
        "ConnectParallax" -> vpnLock.withLock { if (!ensureNotificationPermission()) failure("Разреши уведомления Parallax, чтобы видеть статус VPN и кнопку отключения") else connectVpn(args.getJSONObject(0).getString("id")) }
        "DisconnectParallax" -> vpnLock.withLock { disconnectVpn() }
        "AndroidConnectionChanged" -> success()
        "LoadSubscription" -> profiles.entry(args.optString(0))
        "UpdateSubscription" -> profileLock.withLock {
            // Accepts the same argument forms as SetLastServer. The whole cabinet is synced before
            // the entry is read.
            val id = args.optJSONObject(0)?.optString("id") ?: args.optString(0)
            syncCabinet()
            profiles.entry(id)?.let { success(it) } ?: failure("Подписка недоступна")
        }
        "TcpPing", "PingServer" -> {
            val request = args.getJSONObject(0)
            val server = profiles.find(request.optString("id"))
            val allowedSettings = settings()
            val rawPingTarget = allowedSettings.optString("pingTestUrl", DEFAULT_PING_URL)
            // The value "custom" switches the target to the user's pingCustomUrl.
            val pingTarget = if (rawPingTarget == "custom") allowedSettings.optString("pingCustomUrl") else rawPingTarget
            val absoluteTarget = websitePingUrl(pingTarget)
            val pingMethod = allowedSettings.optString("pingMethod", "http-get")
            // PingServer with http-get or http-head measures a website through the profile.
            // TcpPing, and any other ping method, times a plain TCP connect to the request's
            // address and port.
            if (server == null) failure("Сервер недоступен")
            else if (method == "PingServer" && pingMethod in setOf("http-get", "http-head")) {
                // Website pings through a profile run one at a time.
                websitePingLock.withLock {
                    // A null from websitePingUrl is rejected only on this path; the TCP path does
                    // not use the target.
                    if (absoluteTarget == null) failure("Укажи адрес в настройках пинга")
                    else withContext(Dispatchers.IO) {
                        try {
                            val latency = WebsitePing(this@MainActivity).measure(
                                server,
                                absoluteTarget,
                                pingMethod == "http-head",
                                allowedSettings.optLong("pingTimeoutSeconds", 6).coerceIn(3, 12)
                            )
                            // The thresholds are exclusive upper bounds: 149 is ok, 150 is warn,
                            // 399 is warn and 400 is error.
                            val classification = if (latency < 150) "ok" else if (latency < 400) "warn" else "error"
                            // The same latency value is written under three keys.
                            success()
                                .put("latency", latency)
                                .put("ms", latency)
                                .put("latencyMs", latency)
                                .put("classification", classification)
                                .put("method", pingMethod)
                                .put("target", absoluteTarget)
                        } catch (error: CancellationException) {
                            // Rethrown so that coroutine cancellation propagates instead of being
                            // turned into a failure result by the general catch below.
                            throw error
                        } catch (error: Exception) {
                            failure("Сайт не ответил через этот профиль")
                                .put("latencyMs", JSONObject.NULL)
                        }
                    }
                }
            } else {
                withContext(Dispatchers.IO) {
                    try {
                        val started = SystemClock.elapsedRealtime()
                        // The measured time covers both opening and closing the socket.
                        Socket().use { it.connect(InetSocketAddress(request.optString("address"), request.optInt("port"))) }
                        val latency = SystemClock.elapsedRealtime() - started
                        success()
                            .put("latency", latency)
                            .put("latencyMs", latency)
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Any connect error gives a failure with latencyMs set to JSON null.
                        failure("Сервер недоступен")
                            .put("latencyMs", JSONObject.NULL)
                    }
                }
            }
        }
        "CheckAppUpdate" -> checkForAppUpdate(args.optBoolean(0))
        "DownloadAppUpdate" -> downloadAppUpdate()
        "CancelAppUpdate" -> cancelAppUpdate()
        "GetAppUpdateStatus" -> updateStatusSnapshot()
        "InstallAppUpdate" -> {
            val apk = File(cacheDir, "updates/app-update.apk")
            // Installing requires both the APK on disk and the state "downloaded".
            if (!apk.isFile || appUpdateStatus.optString("state") != "downloaded") updateState("error", "Сначала загрузите обновление")
            else if (!installUpdate(apk)) updateState("downloaded", extra = JSONObject().put("version", appUpdateStatus.optString("version")).put("bytes", apk.length()).put("size", apk.length()).put("permissionRequired", true))
            else updateStatusSnapshot()
        }
        "GetLogEntries", "GetLogCategories", "TakePendingDeepLinks" -> JSONArray()
        "CancelSubscriptionUpdate", "GetGeoPending" -> false
        "SetPreferredMode", "HasProfileRouting" -> if (method == "SetPreferredMode") success() else false
        "OpenExternal" -> open(args.getString(0))
        "CabinetBaseSnapshot" -> null
        "GetSubscriptionBases" -> JSONArray().put("https://sub.vpnprovider.example")
        "CabinetConfig" -> JSONObject().put("enabled", true)
        "CabinetAuthenticated" -> session != null
        "CabinetStartupChoice" -> "auth"
        "CabinetCheckAccount" -> authenticated("GET", "/cabinet/auth/me", null).let {
            // Only status 200 counts as success; any other status is echoed back inside the
            // failure.
            if (it.status == 200) success(it.body) else failure("Кабинет недоступен").put("status", it.status)
        }
        "CabinetAccountBlocked" -> false
        "CabinetCall" -> cabinetCall(args.getString(0), args.getString(1), args.optJSONObject(2))
        "CabinetLogout" -> lock.withLock { profileLock.withLock { vpnLock.withLock { disconnectVpn() }; refreshLock.withLock { clearSession() } }; success() }
        "CabinetPublicCall" -> lock.withLock { publicCall(args.getString(0), args.optJSONObject(1)) }
        "CabinetImportSubscriptionURL" -> profileLock.withLock {
            if (session == null) throw CabinetApi.CabinetStatus(401)
            val url = args.getString(0)
            val response = cabinetItems()
            // The URL must exactly equal a subscription_url among the cabinet items. On a match,
            // the whole item list is synced, not only the matching item.
            val match = (0 until response.length()).mapNotNull { response.optJSONObject(it) }.firstOrNull { it.optString("subscription_url") == url }
                ?: return@withLock failure("Подписка отсутствует в аккаунте")
            val finalUrl = match.optString("subscription_url")
            if (finalUrl.isBlank()) failure("Кабинет не выдал ссылку подписки") else success().put("subscriptions", profiles.sync(response))
        }
        "SetMobileManager" -> lock.withLock {
            val id = args.optString(0)
            // The id is limited to 1–128 letters, digits, dots, underscores, colons or hyphens
            // before it is placed in the request path, so it cannot add path segments or a query.
            val safeManagerId = Regex("[A-Za-z0-9._:-]{1,128}")
            if (!id.matches(safeManagerId)) return@withLock failure("Устройство не найдено")
            // A true second argument sends PUT to make the device a manager. False or missing
            // sends DELETE to drop the role.
            val detached = !args.optBoolean(1)
            val response = authenticated(if (detached) "DELETE" else "PUT", "/cabinet/mobile/devices/$id/manager", null)
            // On status 200 the response body becomes the new device state and is returned.
            if (response.status == 200) return@withLock setMobileDevice(response.body)
            // On 403 or 404 the device state is refreshed, so the local view matches the server
            // before the failure is returned.
            if (response.status == 403 || response.status == 404) refreshMobileDevice()
            // Status 409 and the other known codes map to fixed messages; any other status
            // includes its HTTP code in the message.
            failure(when (response.status) {
                403 -> "Назначать управляющих может только управляющее устройство"
                404 -> "Устройство больше не зарегистрировано в этом аккаунте"
                409 -> "Нельзя снять права с текущего устройства"
                else -> "Не удалось изменить роль устройства (HTTP ${response.status})"
            })
        }
        "RemoveMobileDevice" -> lock.withLock {
            val id = args.optString(0)
            val safeRemoveId = Regex("[A-Za-z0-9._:-]{1,128}")
            // Uses the same id rule as SetMobileManager.
            if (!id.matches(safeRemoveId)) return@withLock failure("Устройство не найдено")
            val response = authenticated("DELETE", "/cabinet/mobile/devices/$id", null)
            // Any 2xx status counts as removed, and the refreshed device state is returned as the
            // result.
            if (response.status !in 200..299) failure("Не удалось удалить устройство") else refreshMobileDevice()
        }
        "ForceRefreshAllSubscriptions" -> forceRefreshAllSubscriptions()
        "OpenBatterySettings" -> { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))); success() }
        else -> failure("Эта функция ещё не перенесена")
    }

    /*
     * Fetches a JSON control document over HTTP, records the server names it marks for maintenance,
     * and moves an active VPN connection off such a server. loadRemoteMobileControl makes the blocking
     * request on the IO dispatcher. fetchRemoteMobileControl then stores the normalized names in
     * maintenanceNames, saves them to preferences, and launches switchAwayFromMaintenance, which
     * maintenanceLock keeps to one run at a time.
     */

    // Приводит название сервера/дня к единому ключу.
    private fun maintenanceName(name: String): String = normalizeMaintenanceName(name)

    // Обрезает края, переводит в нижний регистр без учёта языка и сводит пробелы к одному.
    private fun normalizeMaintenanceName(name: String): String =
        name.trim().lowercase(Locale.ROOT).replace(Regex("\\s+"), " ")

    // Загружает команды сервера, запоминает серверы на обслуживании и уводит VPN с них.
    private suspend fun fetchRemoteMobileControl(): JSONObject = loadRemoteMobileControl().also { control ->
        val array = control.optJSONArray("maintenanceNames") ?: return@also
        val names = mutableListOf<String>()
        for (i in 0 until array.length()) {
            names += maintenanceName(array.optString(i))
        }
        maintenanceNames = names.toSet()
        preferences.edit().putStringSet("tile_maintenance_names", maintenanceNames).apply()

        // Launched separately, so the caller gets the control object without waiting for any
        // reconnect.
        lifecycleScope.launch {
            switchAwayFromMaintenance()
        }
    }

    // Если активный сервер на обслуживании, переподключается к ближайшему по порядку серверу
    // «на каждый день» из той же подписки; если сервер не найден ни в одной подписке, отключает VPN.
    private suspend fun switchAwayFromMaintenance(): Unit = maintenanceLock.withLock {
        val status = ParallaxVpnService.status
        val server = profiles.find(status.server) ?: return@withLock
        if (status.state !in setOf("connected", "preparing", "starting_core") || maintenanceName(server.name) !in maintenanceNames) return@withLock
        val subs = profiles.snapshot().optJSONArray("subscriptions") ?: JSONArray()
        for (sub in 0 until subs.length()) {
            val servers = subs.optJSONObject(sub)?.optJSONArray("servers") ?: continue
            val ordered = (0 until servers.length())
                .mapNotNull { profiles.find(servers.optJSONObject(it)?.optString("id").orEmpty()) }
            val index = ordered.indexOfFirst { it.id == server.id }
            if (index < 0) continue
            // Ranks by distance in subscription order: with the active server at index 3, the
            // servers at 2 and 4 come before the one at 0, and the stable sort keeps 2 ahead of 4.
            val candidates = ordered.withIndex()
                .filter { (_, item) ->
                    item.id != server.id && maintenanceName(item.name) !in maintenanceNames && maintenanceName(item.description) == "на каждый день"
                }
                .sortedBy { abs(it.index - index) }
            // Candidates are tried only after a successful disconnect, and the first successful
            // connect ends the search. Only the first subscription listing the server is used.
            if (disconnectVpn().optBoolean("ok")) candidates.forEach { if (connectVpn(it.value.id).optBoolean("ok")) return@withLock }
            return@withLock
        }
        // Reached only when no subscription lists the active server.
        disconnectVpn()
    }

    // Загружает JSON команд с сервера в фоновом потоке.
    private suspend fun loadRemoteMobileControl(): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(CONTROL_URL).header("Accept", "application/json").header("Cache-Control", "no-cache").build()
        updateClient(20).newCall(request).execute().use { response ->
            if (!response.isSuccessful) error("Сервер команд вернул HTTP ${response.code}")
            JSONObject(response.body?.string().orEmpty())
        }
    }
    /*
     * Bridges a WebView page to the cabinet backend. A forced refresh collects profile ids under
     * profileLock, runs syncCabinet and reports each id's progress to the page as
     * background:subscription events. Public login calls keep one pending Telegram login with an
     * absolute expiry and reuse it while it lasts. A successful poll stores the issued session and
     * clears the pending record.
     */
    /**
     * Holding profileLock for the whole sync makes a second refresh wait rather than overlap. The
     * result is success with the id count, or failure with a user message.
     */
    private suspend fun forceRefreshAllSubscriptions(): JSONObject = profileLock.withLock {
        val ids = profiles.list().let { list ->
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
        val subscriptions = profiles.snapshot().optJSONArray("subscriptions") ?: return null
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
        val value = pendingLoginStore.load() ?: return null
        val pending = runCatching { JSONObject(value) }.getOrNull() ?: return null
        val remaining = pending.optLong("expires_at") - System.currentTimeMillis()
        if (remaining <= 0) { pendingLoginStore.clear(); return null }
        // The remaining time is rounded up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2.
        return pending.put("expires_in", (remaining + 999) / 1000)
    }

    private suspend fun publicCall(route: String, payload: JSONObject?): JSONObject {
        if (route !in PUBLIC_ROUTES) return failure("Доступен вход через Telegram")
        // Reuse a still-valid pending login instead of requesting a new one.
        if (route.endsWith("/request")) pendingTelegramLogin()?.let { return success(it) }
        val response = api.call("POST", route, payload, null)
        return when (response.status) {
            200 -> {
                val data = response.body
                if (route.endsWith("/poll")) {
                    val issued = CabinetApi.Session.decode(data)
                    setMobileDevice(JSONObject().put("role", "signed_out"))
                    store.save(issued.encode())
                    session = issued
                    pendingLoginStore.clear()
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
                    pendingLoginStore.save(data.toString())
                }
                success(data)
            }
            202 -> success().put("pending", true)
            410 -> {
                // Forget the stored pending login only when it is the one that expired.
                val pending = pendingTelegramLogin()
                if (pending?.optString("token") == payload?.optString("token")) pendingLoginStore.clear()
                failure("Срок входа истёк")
            }
            else -> failure("Кабинет вернул HTTP ${response.status}")
        }
    }
    /*
     * Filters account-cabinet requests and tracks this phone's device role. cabinetCall checks the
     * cached role in mobileDevice and an allow-list of routes before calling authenticated.
     * refreshMobileDevice reads or registers the device. setMobileDevice then saves the role, marks
     * the current device and sends the object to the WebView as a DOM event. currentMobileDevice is
     * the fallback when a refresh gives nothing usable.
     */
    private suspend fun cabinetCall(method: String, route: String, payload: JSONObject?): JSONObject {
        val path = route.substringBefore('?')
        // Non-primary devices may only read the account and subscription list.
        if (session != null && mobileDevice.optString("role") != "primary" &&
            (method != "GET" || path !in setOf("/cabinet/auth/me", "/cabinet/subscriptions"))
        ) return failure("Управление доступно на основном устройстве")
        // Ids outside the fixed set pass only by these patterns. For example, DELETE
        // /cabinet/subscription/devices/ab-1 passes, but .../ab.1 or an id longer than 128
        // characters does not.
        val identifiedGet = method == "GET" && Regex("""/cabinet/subscriptions/[0-9]+""").matches(path)
        val identifiedDelete = method == "DELETE" &&
            Regex("""/cabinet/subscription/devices/[A-Za-z0-9_-]{1,128}""").matches(path)
        val identifiedRename = method == "PATCH" &&
            Regex("""/cabinet/subscription/devices/[A-Za-z0-9_-]{1,128}/name""").matches(path)
        // && binds tighter than ||, so a '#' or '\\' anywhere in the route, query included,
        // rejects even an allowed pair. The query is dropped only for matching, and the full route
        // is sent.
        if ((method to path) !in CABINET_ROUTES && !identifiedGet && !identifiedDelete &&
            !identifiedRename || route.contains('#') || route.contains('\\')
        ) return failure("Действие недоступно")
        val result = authenticated(method, route, payload)
        // Any status outside 200..299, such as 403, becomes a failure that carries the status.
        return if (result.status in 200..299) success(result.data)
        else failure("Кабинет вернул HTTP ${result.status}").put("status", result.status)
    }

    /**
     * Returns the same object, changed in place. Each device entry gets "current" true only when
     * its hwid equals profiles.hwid.
     */
    private fun setMobileDevice(value: JSONObject): JSONObject {
        preferences.edit().putString("tile_device_role", value.optString("role")).apply()
        value.optJSONArray("devices")?.let { devices ->
            for (index in 0 until devices.length()) {
                devices.optJSONObject(index)
                    ?.put("current", devices.optJSONObject(index)?.optString("hwid") == profiles.hwid)
            }
        }
        mobileDevice = value
        val payload = value.toString()
        // The script runs on the WebView's thread, with the JSON text embedded directly as the
        // event detail.
        web.post {
            web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vpnclient-mobile-device',{detail:$payload}))",
                null,
            )
        }
        return value
    }

    /**
     * With register set, sends this device's hwid and its model name cut to 80 characters. A 404
     * becomes "unregistered". An unknown role, any other status or an exception keeps the current
     * state. Cancellation is rethrown so the coroutine still stops.
     */
    private suspend fun refreshMobileDevice(register: Boolean = false): JSONObject {
        if (session == null) return setMobileDevice(JSONObject().put("role", "signed_out"))
        return try {
            val result = if (register) {
                authenticated(
                    "POST",
                    "/cabinet/mobile/device",
                    JSONObject().put("hwid", profiles.hwid).put("name", Build.MODEL.take(80)),
                )
            } else {
                authenticated("GET", "/cabinet/mobile/device", null)
            }
            when {
                result.status == 404 -> setMobileDevice(JSONObject().put("role", "unregistered"))
                result.status == 200 && result.body.optString("role") in
                    setOf("primary", "guest", "unregistered") -> setMobileDevice(result.body)
                else -> currentMobileDevice()
            }
        } catch (s: CancellationException) { throw s } catch (_: Exception) {
            currentMobileDevice()
        }
    }

    /**
     * After sign-in, a failed refresh would otherwise leave "signed_out". This reports "unknown"
     * instead, without storing it.
     */
    private fun currentMobileDevice(): JSONObject =
        if (mobileDevice.optString("role") == "signed_out" && session != null) {
            JSONObject().put("role", "unknown")
        } else {
            mobileDevice
        }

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
        val result = api.call(method, route, body, current)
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
                        api.refresh(latest).also {
                            // The refreshed session is saved to the store before it replaces the
                            // in-memory session.
                            store.save(it.encode())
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
        return api.call(method, route, body, refreshed)
    }

    /**
     * Returns how many items were handed to the profile sync. Any failure other than cancellation
     * becomes an ImportFailure carrying subscriptionFailure's message.
     */
    private suspend fun syncCabinet(): Int {
        return try {
            val items = cabinetItems()
            profiles.sync(items)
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
        val root = authenticated("GET", "/cabinet/subscriptions", null).requireSuccess()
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
        store.clear()
        session = null
        setMobileDevice(JSONObject().put("role", "signed_out"))
        profiles.clear()
        lastServerId = null
    }
    /*
     * An Android activity that exposes a JavaScript bridge to a web page and drives a VPN service from
     * it. Connecting checks the chosen profile against a maintenance set, gets system VPN consent
     * through an activity-result launcher tied to a CompletableDeferred, hands a plan to
     * ParallaxVpnService, then polls that service's shared status until it reports the requested
     * server as connected. Disconnecting sends a stop action and polls the same status. Each result is
     * a JSONObject with an "ok" flag and either "data" or "error".
     */
    /**
     * Returns a failure object rather than throwing. The 45 s consent wait and the 18 s connect wait
     * each end in a failure result if they run out.
     */
    private suspend fun connectVpn(id: String): JSONObject {
        val target = profiles.find(id) ?: return failure("Обнови подписку и выбери сервер")
        if (maintenanceName(target.name) in maintenanceNames) return failure("На сервере идут техработы")
        if (consent != null) return failure("Уже запрошено разрешение VPN")
        // A null intent means consent is already granted, so the dialog step is skipped.
        val prepared = VpnService.prepare(this)
        if (prepared != null) {
            val deferred = CompletableDeferred<Boolean>()
            consent = deferred
            try {
                vpnConsent.launch(prepared)
                // A timeout yields null, which is not equal to true, so it counts as a refusal just like a
                // denial.
                val accepted = withTimeoutOrNull(45_000) { VpnApprovalWaiter(deferred).run() } == true
                if (!accepted) return failure("Android не выдал разрешение на VPN")
            } finally {
                // Cleared in finally so that a cancellation or timeout leaves no stale deferred to block
                // later connects.
                consent = null
            }
        }
        // Maintenance may have started while the system consent dialog was shown.
        if (maintenanceName(target.name) in maintenanceNames) return failure("На сервере идут техработы")
        lastServerId = id
        ParallaxVpnService.setNextPlan(target)
        ParallaxVpnService.status = ParallaxVpnService.State("preparing", server = id)
        startForegroundService(Intent(this, ParallaxVpnService::class.java))
        // Wait until the service has reported this server as connected, or why it stopped.
        return withTimeoutOrNull(18_000) { VpnConnectResult(id, this@MainActivity).run() }
            ?: failure("VPN не успел запуститься")
    }

    private suspend fun ensureNotificationPermission(): Boolean {
        // Below API 33 there is no runtime notification grant, so the permission is treated as held.
        if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return true

        val deferred = CompletableDeferred<Boolean>()
        notificationConsent = deferred
        return try {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            withTimeoutOrNull(30_000) { NotificationPermissionWaiter(deferred).run() } == true
        } finally {
            notificationConsent = null
        }
    }

    private suspend fun disconnectVpn(): JSONObject {
        // A service that is already stopped or failed counts as success, and no stop intent is sent.
        if (ParallaxVpnService.status.state in setOf("disconnected", "error")) return success()
        startService(
            Intent(this, ParallaxVpnService::class.java)
                .setAction(ParallaxVpnService.STOP_VPN),
        )
        return withTimeoutOrNull(7_000) {
            // The loop ends only on "disconnected", so an "error" state keeps waiting until the 7 s
            // timeout.
            while (ParallaxVpnService.status.state != "disconnected") delay(150)
            success()
        } ?: failure("VPN не успел остановиться")
    }

    private fun open(url: String): JSONObject {
        val uri = Uri.parse(url)
        if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) return failure("Недопустимая ссылка")
        startActivity(Intent(Intent.ACTION_VIEW, uri))
        return success()
    }

    /**
     * For example, success() gives {"ok":true} and failure("x") gives {"ok":false,"error":"x"}.
     */
    internal fun success(data: Any? = null) = JSONObject().put("ok", true).apply { if (data != null) put("data", data) }
    internal fun failure(message: String) = JSONObject().put("ok", false).put("error", message)

    inner class Bridge {
        @JavascriptInterface
        fun copyTelegramLoginCommand(command: String) {
            // Only "/device " followed by 8 to 128 letters, digits, underscores or hyphens is accepted.
            // Anything else is ignored without a reply.
            if (!TELEGRAM_CODE.matches(command)) return
            runOnUiThread {
                val clipboard = getSystemService(ClipboardManager::class.java)
                val clip = ClipData.newPlainText("Parallax", command).apply {
                    // On API 33 and above the clip is marked sensitive, so the system can hide its content
                    // in clipboard previews.
                    if (Build.VERSION.SDK_INT >= 33) description.extras = PersistableBundle().apply {
                        putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
                    }
                }
                clipboard.setPrimaryClip(clip)
            }
        }

        @JavascriptInterface
        fun openExternal(url: String): String {
            val uri = Uri.parse(url)
            if (uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null) {
                return failure("Недопустимая ссылка").toString()
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            // The result is returned before the activity starts, so a launch failure is only logged and
            // the page still receives ok.
            runOnUiThread {
                runCatching { startActivity(intent) }
                    .onFailure { Log.w("Parallax", "Не удалось открыть внешнюю ссылку", it) }
            }
            return success().toString()
        }

        @JavascriptInterface
        fun installedAppsWithSystemAsync(requestId: String, includeSystem: Boolean) {
            // The request id must be "apps_" plus 1 to 60 word characters. Loading runs on the IO
            // dispatcher and returns nothing through this call.
            if (!APP_REQUEST.matches(requestId)) return
            lifecycleScope.launch(Dispatchers.IO) { InstalledAppsRequest(requestId, this@MainActivity, includeSystem).run() }
        }

        @JavascriptInterface
        fun call(id: Int, method: String, raw: String) {
            // Payloads over 65,536 characters are dropped with no reply.
            if (raw.length > 65_536) return
            lifecycleScope.launch { BridgeCall(this@MainActivity, method, raw, id).run() }
        }

        @JavascriptInterface
        fun connectionSnapshot(): String {
            val status = ParallaxVpnService.status
            return JSONObject()
                .put("state", status.state)
                .put("serverId", status.server)
                .put(
                    "connectionElapsedMs",
                    status.connectedSinceElapsedMs?.let {
                        (SystemClock.elapsedRealtime() - it).coerceAtLeast(0L)
                    } ?: 0L,
                )
                .put("detail", status.detail)
                .toString()
        }
    }

    companion object {
        /**
         * The DNS list of a profile's config, which ParallaxVpnService also gives Android. Each
         * entry under dns.servers may be a plain string or an object with an address field. For
         * example, ["x", {"address":"y"}, 5] yields ["x","y"].
         */
        fun effectiveDnsServers(config: JSONObject?): JSONArray {
            val result = JSONArray()
            val dns = config?.optJSONObject("dns")
            val servers = dns?.optJSONArray("servers")
            // A missing server id, profile, dns object or servers array gives a count of 0 and an
            // empty result.
            val count = servers?.length() ?: 0
            for (i in 0 until count) {
                val value = servers?.opt(i)
                val address = when (value) {
                    is String -> value
                    is JSONObject -> value.optString("address")
                    else -> ""
                }
                // Blank addresses are dropped, and so are entries of any other type, which map to
                // "".
                if (address.isNotBlank()) result.put(address)
            }
            return result
        }

        /**
         * Holds only paths, with no HTTP method attached.
         */
        private val PUBLIC_ROUTES = setOf(
            "/cabinet/auth/deeplink/request",
            "/cabinet/auth/deeplink/poll"
        )
        /**
         * Each entry pairs a method with a path, so one path can appear twice, as the trial route
         * does for GET and POST.
         */
        private val CABINET_ROUTES = setOf(
            "GET" to "/cabinet/auth/me",
            "GET" to "/cabinet/balance",
            "GET" to "/cabinet/balance/payment-methods",
            "GET" to "/cabinet/balance/saved-cards",
            "GET" to "/cabinet/balance/transactions",
            "GET" to "/cabinet/balance/pending-payments",
            "GET" to "/cabinet/promo/active-discount",
            "GET" to "/cabinet/promo/offers",
            "GET" to "/cabinet/referral",
            "GET" to "/cabinet/referral/list",
            "GET" to "/cabinet/subscription/devices/price",
            "GET" to "/cabinet/subscriptions",
            "GET" to "/cabinet/subscription/info",
            "GET" to "/cabinet/subscription/purchase-options",
            "GET" to "/cabinet/subscription/trial",
            "GET" to "/cabinet/subscription/devices",
            "GET" to "/cabinet/subscription/renewal-options",
            "GET" to "/cabinet/subscription/traffic-packages",
            "GET" to "/cabinet/subscription/devices/reduction-info",
            "POST" to "/cabinet/subscription/trial",
            "POST" to "/cabinet/subscription/traffic",
            "POST" to "/cabinet/subscription/devices/purchase",
            "POST" to "/cabinet/subscription/devices/reduce",
            "POST" to "/cabinet/subscription/tariff/switch/preview",
            "POST" to "/cabinet/subscription/tariff/switch",
            "POST" to "/cabinet/balance/topup",
            "POST" to "/cabinet/subscription/renew",
            "POST" to "/cabinet/subscription/purchase-tariff",
            "POST" to "/cabinet/subscription/purchase-tariff/preview",
            "POST" to "/cabinet/auth/logout",
            "PATCH" to "/cabinet/device/name",
            "GET" to "/cabinet/mobile/device",
            "POST" to "/cabinet/mobile/device",
            "PATCH" to "/cabinet/mobile/device/role",
            "POST" to "/cabinet/subscription/access-links/explain",
            "GET" to "/cabinet/traffic/top30d",
            "GET" to "/cabinet/contact/telegram",
            "POST" to "/cabinet/support/mark-read",
            "GET" to "/cabinet/support/messages",
            "POST" to "/cabinet/support/messages",
            "POST" to "/cabinet/support/close",
            "GET" to "/cabinet/support/attachments",
            "POST" to "/cabinet/support/attachment/upload",
            "GET" to "/cabinet/feature-flags",
            "PUT" to "/cabinet/feature-flags/always-on-vpn",
            "POST" to "/cabinet/piracy-report",
        )
        private const val APP_UPDATE_MANIFEST =
            "https://profile.app.example/mobile/latest.json"
        private const val BATTERY_PROMPTED = "battery_prompted"
        private const val MIN_AUTO_UPDATE_CHECK_INTERVAL_MS = 60_000L
        /**
         * Target used for website pings when the settings have no pingTestUrl.
         */
        private const val DEFAULT_PING_URL = "https://cp.cloudflare.com/generate_204"
        const val CONTROL_URL = "https://api.mobile-service.example/api/mobile/control"
        private val TELEGRAM_CODE = Regex("/device [A-Za-z0-9_-]{8,128}")
        private val APP_REQUEST = Regex("apps_[A-Za-z0-9_]{1,60}")

        private fun secret(alphabet: String, random: SecureRandom, length: Int) =
            String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
    }
}
