/*
 * Saves settings, prompts once for background-run exemptions, and checks a remote JSON manifest
 * for a newer app build. saveSettings merges a patch into the stored settings JSON and fills in
 * generated proxy credentials when they are blank. The update check runs under appUpdateLock: it
 * reads a status snapshot, may skip, then records the state as checking, fetches the manifest on
 * the IO dispatcher, and publishes idle, available or error through updateState. Every status read
 * or returned is a copy of appUpdateStatus, so callers cannot change the stored status.
 */
package com.gallerio.mobile

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.ComponentActivity
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

// This file is part 3 of 10 of MainActivity. It covers saving settings, battery-optimization
// prompting, and the app update check: status tracking, the manifest fetch and the update decision.
// Members used here but declared in other parts:
//   val preferences: SharedPreferences
//   private fun settings(): JSONObject
//   private fun packageVersionCode(info: PackageInfo): Long
//   fun failure(message: String): JSONObject
class MainActivity : ComponentActivity() {
  companion object {
    private const val APP_UPDATE_MANIFEST =
      "https://profile.app.example/mobile/latest.json"
    private const val BATTERY_PROMPTED = "battery_prompted"
    private const val MIN_AUTO_UPDATE_CHECK_INTERVAL_MS = 60_000L
  }

  private val lock = Mutex()
  private val appUpdateLock = Mutex()

  /**
   * Replaced as a whole by updateState. It starts empty, and updateStatusSnapshot treats a status
   * without "configured" as the default idle state.
   */
  @Volatile
  private var appUpdateStatus: JSONObject = JSONObject()

  /**
   * Holds the last fetched manifest, stored even when its version is not newer than the installed
   * one.
   */
  @Volatile
  private var appUpdateManifest: JSONObject? = null
  /**
   * Compared with SystemClock.elapsedRealtime, so it is unaffected by wall-clock changes. It is
   * set before the fetch, so failed checks also count toward the throttle.
   */
  private var lastUpdateCheck = 0L
  private var openUnusedAppSettingsOnResume = false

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

}
