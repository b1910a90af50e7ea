/*
 * Plays what is around the app when it runs under Robolectric (the host here), for the start's
 * driver and for the tests. It is the WebView page: it sends bridge calls through the activity's
 * own ParallaxNative object and reads back each reply and event the app evaluates. It is the user:
 * it grants the notification permission, accepts the VPN consent, allows installs from this app,
 * taps the tile, presses a dialog's or the notification's buttons and sends the copied login
 * command to the bot stand-in. It is Android: it starts
 * the services and activities the app starts, keeps the device's launchable apps, and moves the
 * main looper's clock on with real time. It holds none of the app's own logic.
 */
package com.gallerio.mobile.stubs

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import com.gallerio.mobile.MainActivity
import com.gallerio.mobile.ParallaxTileService
import com.gallerio.mobile.ParallaxVpnService
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowVpnService

class Device(private val output: (String) -> Unit = {}) {
    /** An event the app dispatched to the page: its name and detail. */
    class Event(val name: String, val detail: Any?)

    val app = RuntimeEnvironment.getApplication()
    val replies = mutableMapOf<Int, Any?>()
    val events = mutableListOf<Event>()
    /** Activities the app started that lie outside it (browser, settings, installer). */
    val opened = mutableListOf<Intent>()
    val services = mutableMapOf<String, ServiceController<out Service>>()
    private var controller: ActivityController<MainActivity>? = null
    private val consentDialog = Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog")
    private val methods = mutableMapOf<Int, String>()
    private var nextId = 1
    private var startId = 0
    private var seenScripts = 0
    private var clock = System.nanoTime()
    private var permissionRequest: ShadowActivity.PermissionsRequest? = null
    private var notifications = ""
    private var dialog: AlertDialog? = null

    val activity: MainActivity get() = requireNotNull(controller).get()
    val bridge: MainActivity.Bridge
        get() = shadowOf(activity.web).getJavascriptInterface("ParallaxNative") as MainActivity.Bridge

    init {
        Stubs.start()
        Stubs.reset()
        ShadowPageWebView.scripts.clear()
        // A new app process: the service's shared status starts at its first value.
        ParallaxVpnService.status = ParallaxVpnService.State("disconnected")
        app.applicationInfo.nativeLibraryDir = File(System.getProperty("parallax.stubs", "stubs")).absolutePath
        ShadowVpnService.setPrepareResult(consentDialog)
        install("org.example.mail", "Почта", false)
        install("org.example.browser", "Браузер", false)
        install("android.example.settings", "Настройки", true)
        // The launcher lists this app too; it is installed already.
        launcher(app.applicationInfo, MainActivity::class.java.name)
    }

    /** Starts MainActivity (as the launcher or with the given intent), closing the one before. */
    fun open(intent: Intent? = null): MainActivity {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        permissionRequest = null
        return activity
    }

    /** Sends one bridge call as the page does and waits for its reply. */
    fun call(method: String, vararg args: Any?): Any? {
        val id = nextId++
        methods[id] = method
        bridge.call(id, method, JSONArray(args.toList()).toString())
        until { id in replies }
        return replies[id]
    }

    fun until(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Приложение не ответило за $timeoutMs мс" }
            step()
        }
    }

    fun settle(ms: Long = 400) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Opens the quick settings (the tile starts listening), then taps the tile; gives whether it showed active. */
    fun tapTile(): Boolean {
        val tile = Robolectric.buildService(ParallaxTileService::class.java).create().get()
        tile.onStartListening()
        val active = tile.qsTile.state == android.service.quicksettings.Tile.STATE_ACTIVE
        output("tile ${if (active) "active" else "inactive"}, tapped")
        tile.onClick()
        step()
        return active
    }

    /** The user presses the button with that text on the dialog shown last. */
    fun press(label: String) {
        val shown = checkNotNull(dialog?.takeIf { it.isShowing }) { "Диалога нет" }
        val button = listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL)
            .mapNotNull(shown::getButton).firstOrNull { it.text.toString() == label } ?: error("В диалоге нет кнопки $label")
        output("pressed $label")
        button.performClick()
        step()
    }

    /** The user presses the action with that title on the app's notification: Android sends its PendingIntent. */
    fun pressNotification(label: String) {
        val action = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .flatMap { it.actions.orEmpty().asList() }.firstOrNull { it.title.toString() == label }
            ?: error("В уведомлении нет действия $label")
        output("pressed $label on the notification")
        action.actionIntent.send()
        step()
    }

    fun sendLoginCommandToBot(): String {
        val command = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString().orEmpty()
        return Stubs.bot.send(command).also { output("bot $it") }
    }

    fun resume() {
        requireNotNull(controller).pause().resume()
        step()
    }

    fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        step()
    }

    /** Ends the run as the system would: the activity and the services go. */
    fun close() {
        controller?.pause()?.stop()?.destroy()
        services.values.forEach { it.destroy() }
        services.clear()
    }

    /** One turn of the device: real time passes, then Android and the user answer the app. */
    fun step() {
        Thread.sleep(10)
        val now = System.nanoTime()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock))
        clock = now
        readScripts()
        answerPermission()
        startServices()
        startActivities()
        showNotifications()
        showDialog()
    }

    private fun showDialog() {
        val latest = ShadowAlertDialog.getLatestAlertDialog() ?: return
        if (latest === dialog) return
        dialog = latest
        output("dialog ${shadowOf(latest).title}")
    }

    private fun readScripts() {
        val scripts = synchronized(ShadowPageWebView.scripts) { ShadowPageWebView.scripts.drop(seenScripts) }
        seenScripts += scripts.size
        for (script in scripts) {
            val reply = Regex("""window\.parallaxReply\((\d+),\((.*)\)\.value\)""", RegexOption.DOT_MATCHES_ALL).matchEntire(script)
            val custom = Regex("""window\.dispatchEvent\(new CustomEvent\('([^']+)',\{detail:(.*)\}\)\)""", RegexOption.DOT_MATCHES_ALL).matchEntire(script)
            val plain = Regex("""window\.dispatchEvent\(new \w+\('([^']+)'(?:,(.*))?\)\)""").matchEntire(script)
            when {
                reply != null -> {
                    val id = reply.groupValues[1].toInt()
                    replies[id] = JSONObject(reply.groupValues[2]).opt("value").takeIf { it != JSONObject.NULL }
                    output("reply ${methods[id]} ${show(replies[id])}")
                }
                custom != null -> event(custom.groupValues[1], JSONTokener(custom.groupValues[2]).nextValue())
                plain != null -> event(plain.groupValues[1], plain.groupValues[2].ifEmpty { null })
                else -> output("script $script")
            }
        }
    }

    private fun event(name: String, detail: Any?) {
        events += Event(name, detail)
        output("event $name${detail?.let { " " + show(it) }.orEmpty()}")
    }

    private fun answerPermission() {
        val request = controller?.let { shadowOf(it.get()).lastRequestedPermission } ?: return
        if (request === permissionRequest) return
        permissionRequest = request
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        output("granted ${request.requestedPermissions.joinToString()}")
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
    }

    private fun startServices() {
        for (intent in drain { shadowOf(app).nextStartedService }) {
            val name = intent.component?.className ?: continue
            startId++
            val running = services[name]
            if (running != null) {
                running.withIntent(intent).startCommand(0, startId)
            } else {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(name) as Class<Service>
                services[name] = Robolectric.buildService(type, intent).create().startCommand(0, startId)
            }
        }
        // A service that stopped itself ends, as on a device.
        services.entries.removeAll { (_, service) ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() }
        }
    }

    private fun startActivities() {
        controller?.let { current ->
            for (started in drain { shadowOf(current.get()).nextStartedActivityForResult }) {
                if (started.intent.component == consentDialog.component) {
                    output("accepted VPN consent")
                    ShadowVpnService.setPrepareResult(null)
                    shadowOf(current.get()).receiveResult(started.intent, Activity.RESULT_OK, null)
                }
            }
        }
        for (intent in drain { shadowOf(app).nextStartedActivity }) {
            when {
                // The consent and permission dialogs are answered above.
                intent.component == consentDialog.component || intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS -> Unit
                intent.component?.className == MainActivity::class.java.name -> {
                    output("opened MainActivity ${intent.extras?.keySet().orEmpty().joinToString()}")
                    open(intent)
                }
                else -> {
                    opened += intent
                    output("opened ${intent.action} ${intent.data ?: ""} ${intent.type.orEmpty()}".trim())
                    if (intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
                        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                        output("allowed installs from this app")
                    }
                }
            }
        }
    }

    /** Robolectric hands started intents back newest first; this gives them in the order started. */
    private fun <T : Any> drain(next: () -> T?): List<T> = generateSequence(next).toList().asReversed()

    private fun showNotifications() {
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .joinToString("; ") { describe(it) }
        if (shown != notifications) {
            notifications = shown
            output("notification ${shown.ifEmpty { "(none)" }}")
        }
    }

    private fun describe(notification: Notification): String {
        val extras = notification.extras
        val actions = notification.actions.orEmpty().joinToString(", ") { "[${it.title}]" }
        return "${extras.getCharSequence(Notification.EXTRA_TITLE)}: ${extras.getCharSequence(Notification.EXTRA_TEXT)} $actions".trim()
    }

    private fun install(packageName: String, label: String, system: Boolean) {
        val info = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
            flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        }
        val activity = launcher(info, "$packageName.Main")
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { this.packageName = packageName; applicationInfo = info; activities = arrayOf(activity) })
    }

    private fun launcher(info: ApplicationInfo, name: String): ActivityInfo {
        val activity = ActivityInfo().apply {
            packageName = info.packageName
            this.name = name
            applicationInfo = info
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = activity },
        )
        return activity
    }

    companion object {
        fun show(value: Any?): String = when (value) {
            null, JSONObject.NULL -> "null"
            is String -> JSONObject.quote(value)
            else -> value.toString()
        }
    }
}
