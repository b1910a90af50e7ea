/*
 * Hosts the app's WebView screen and holds the state behind it: the cabinet session, the VPN
 * status, app update data, maintenance names and the saved last server. The two result launchers
 * finish whichever CompletableDeferred is pending, so a caller stores a fresh deferred before it
 * launches and then awaits it. Each Mutex guards its own kind of work. On resume, the activity can
 * open this app's system details screen once, then posts a resume event to the page.
 */
package com.gallerio.mobile

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.sync.Mutex
import okhttp3.Call
import org.json.JSONObject

open class MainActivity: ComponentActivity() {
    private var session: CabinetApi.Session? = null
    private val profiles by lazy { Profiles(this) }
    /**
     * Lazy and read from profiles.hwid, so the first use of api also creates Profiles.
     */
    private val api by lazy { CabinetApi(profiles.hwid) }
    private var consent: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    private var notificationConsent: kotlinx.coroutines.CompletableDeferred<Boolean>? = null
    /**
     * Completes the pending consent with true only when the result code is RESULT_OK; if no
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
    /**
     * These update fields are marked Volatile so a write on one thread is seen by reads on other
     * threads.
     */
    @Volatile
    private var appUpdateCall: Call? = null
    @Volatile
    private var appUpdateStatus = JSONObject()
    private val appUpdateLock = Mutex()
    @Volatile
    private var appUpdateManifest: JSONObject? = null
    /**
     * Starts at -60 000 rather than 0, so it is at least 60 000 below any non-negative clock
     * reading.
     */
    private var lastUpdateCheck = -60_000L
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

    companion object {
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
            "POST" to "/cabinet/subscription/purchase-tariff/preview"
        )
    }
}
