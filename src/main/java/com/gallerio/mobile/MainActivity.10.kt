/*
 * An Android activity that exposes a JavaScript bridge to a web page and drives a VPN service from
 * it. Connecting checks the chosen profile against a maintenance set, gets system VPN consent
 * through an activity-result launcher tied to a CompletableDeferred, hands a plan to
 * ParallaxVpnService, then polls that service's shared status until it reports the requested
 * server as connected. Disconnecting sends a stop action and polls the same status. Each result is
 * a JSONObject with an "ok" flag and either "data" or "error".
 */
package com.gallerio.mobile

import android.Manifest
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.PersistableBundle
import android.os.SystemClock
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

@Suppress("SetJavaScriptEnabled")
class MainActivity : ComponentActivity() {
  /**
   * Non-null only while a VPN consent dialog is pending. The launcher callback completes it, and
   * connectVpn checks it so that a second connect fails instead of opening another dialog.
   */
  private var consent: CompletableDeferred<Boolean>? = null
  private var notificationConsent: CompletableDeferred<Boolean>? = null
  /**
   * Launchers are field initializers because they must be registered before the activity reaches
   * STARTED. A result that arrives with no pending deferred is dropped by the safe call.
   */
  private val vpnConsent: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
      consent?.complete(it.resultCode == RESULT_OK)
    }
  private val notificationPermission: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) {
      notificationConsent?.complete(it)
    }

  private var maintenanceNames: Set<String> = emptySet()

  /**
   * Returns a failure object rather than throwing. The 45 s consent wait and the 18 s connect wait
   * each end in a failure result if they run out.
   */
  private suspend fun connectVpn(id: String): JSONObject {
    val target = getProfiles().find(id) ?: return failure("Обнови подписку и выбери сервер")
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
        val accepted = withTimeoutOrNull(45_000) { deferred.await() } == true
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
    ParallaxVpnService.setStatus(ParallaxVpnService.State("preparing", server = id))
    startForegroundService(Intent(this, ParallaxVpnService::class.java))
    return withTimeoutOrNull(18_000) {
      // Wait until the service reports this server as connected.
      while (ParallaxVpnService.getStatus().let { it.state != "connected" || it.server != id }) delay(150)
      success()
    } ?: failure("VPN не успел запуститься")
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
      withTimeoutOrNull(30_000) { deferred.await() } == true
    } finally {
      notificationConsent = null
    }
  }

  private suspend fun disconnectVpn(): JSONObject {
    // A service that is already stopped or failed counts as success, and no stop intent is sent.
    if (ParallaxVpnService.getStatus().state in setOf("disconnected", "error")) return success()
    startService(
      Intent(this, ParallaxVpnService::class.java)
        .setAction("com.gallerio.mobile.STOP_VPN"),
    )
    return withTimeoutOrNull(7_000) {
      // The loop ends only on "disconnected", so an "error" state keeps waiting until the 7 s
      // timeout.
      while (ParallaxVpnService.getStatus().state != "disconnected") delay(150)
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
  private fun success(data: Any? = null) = JSONObject().put("ok", true).apply { if (data != null) put("data", data) }
  private fun failure(message: String) = JSONObject().put("ok", false).put("error", message)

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
      lifecycleScope.launch(Dispatchers.IO) { loadInstalledApps(requestId, this@MainActivity, includeSystem) }
    }

    @JavascriptInterface
    fun call(id: Int, method: String, raw: String) {
      // Payloads over 65,536 characters are dropped with no reply.
      if (raw.length > 65_536) return
      lifecycleScope.launch { dispatchCall(id, method, raw) }
    }

    @JavascriptInterface
    fun connectionSnapshot(): String {
      val status = ParallaxVpnService.getStatus()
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
    private val TELEGRAM_CODE = Regex("/device [A-Za-z0-9_-]{8,128}")
    private val APP_REQUEST = Regex("apps_[A-Za-z0-9_]{1,60}")
  }

}
