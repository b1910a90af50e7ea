/*
 * Exercises the app's update flow and its list of launchable apps through bridge calls on a
 * Device, which plays the page, the user and Android. Each call's reply is read as a JSON object,
 * and the device is stepped until a state or event appears. The update flow goes from check to
 * download, with the APK's checksum verified, and then to install. The order matters: install is
 * refused until a download has succeeded, and the first install attempt only asks for the install
 * permission.
 */
package com.gallerio.mobile

import android.content.Intent
import android.provider.Settings
import com.gallerio.mobile.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateTest : DeviceTest() {
    @Test
    fun checksDownloadsVerifiesAndInstallsAnUpdate() {
        // Waits until the update status leaves "checking", so a check still running does not
        // overlap the forced checks below.
        device.until { obj("GetAppUpdateStatus").getString("state") != "checking" }
        assertEquals("Сначала загрузите обновление", obj("InstallAppUpdate").getString("error"))
        // The second argument forces a fresh check; the unforced form later in this class returns
        // the stored status instead.
        val available = obj("CheckAppUpdate", true)
        assertEquals("available", available.getString("state"))
        assertEquals("1.1.0", available.getString("version"))
        val downloaded = obj("DownloadAppUpdate")
        assertEquals(downloaded.toString(), "downloaded", downloaded.getString("state"))
        assertTrue(downloaded.getLong("size") > 0)

        // Without the install permission the app opens the unknown-sources settings screen. Device
        // answers that screen by allowing installs, so the next InstallAppUpdate call goes on to
        // the package installer.
        val asked = obj("InstallAppUpdate")
        assertEquals(true, asked.getBoolean("permissionRequired"))
        device.settle(50)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, device.opened.last().action)
        assertEquals("downloaded", obj("InstallAppUpdate").getString("state"))
        device.settle(50)
        val installer = device.opened.last()
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content URI together with a read-permission grant, because it
        // cannot read the file directly from the app's private storage.
        assertEquals("content://com.gallerio.mobile.provider/updates/app-update.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun refusesAnEqualVersionAndAnApkThatDoesNotMatch() {
        // With versionCode 1 the check reports "idle", and the download is then refused as already
        // up to date.
        Stubs.updates.versionCode = 1
        assertEquals("idle", obj("CheckAppUpdate", true).getString("state"))
        assertEquals("Установлена последняя версия", obj("DownloadAppUpdate").getString("error"))
        Stubs.updates.versionCode = 3
        Stubs.updates.wrongSha256 = true
        assertEquals("available", obj("CheckAppUpdate", true).getString("state"))
        assertEquals("Контрольная сумма APK не совпала", obj("DownloadAppUpdate").getString("error"))
        assertEquals("Сначала загрузите обновление", obj("InstallAppUpdate").getString("error"))
        // A second check within a minute, unforced, gives the stored status without a fetch.
        assertEquals("error", obj("CheckAppUpdate", false).getString("state"))
        assertEquals("available", obj("CancelAppUpdate").getString("state"))
    }

    @Test
    fun listsLaunchableAppsByLabel() {
        device.bridge.installedAppsWithSystemAsync("apps_1", false)
        device.until { device.events.any { it.name == "vpnclient-android-apps" } }
        val user = device.events.last().detail as JSONObject
        assertEquals("apps_1", user.getString("requestId"))
        val apps = user.getJSONArray("apps")
        // Only Браузер and Почта are listed, sorted by label. The system app Настройки is left
        // out, and so is this app, which Device also registers as launchable.
        assertEquals(listOf("Браузер", "Почта"), (0 until apps.length()).map { apps.getJSONObject(it).getString("name") })
        device.bridge.installedAppsWithSystemAsync("apps_2", true)
        device.until { device.events.count { it.name == "vpnclient-android-apps" } == 2 }
        val all = (device.events.last().detail as JSONObject).getJSONArray("apps")
        assertEquals(listOf("Браузер", "Настройки", "Почта"), (0 until all.length()).map { all.getJSONObject(it).getString("name") })
        assertEquals(true, all.getJSONObject(1).getBoolean("isSystemApp"))
        // A third request, with requestId "other", must produce no further apps event within 200
        // ms of device steps.
        device.bridge.installedAppsWithSystemAsync("other", true)
        device.settle(200)
        assertEquals(2, device.events.count { it.name == "vpnclient-android-apps" })
    }
}
