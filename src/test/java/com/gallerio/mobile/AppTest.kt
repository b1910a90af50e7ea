/*
 * Drives the app on a fresh test device to check how the WebView serves its bundled page, how the
 * JavaScript bridge answers calls, the app information it reports, the start-up prompt and update
 * check, and which outside links it opens. fetch builds a WebResourceRequest by hand and hands it
 * straight to the WebView client's shouldInterceptRequest, so the page-serving rules are checked
 * without any network. The other tests go through device.call and the obj and array casts from
 * DeviceTest, after DeviceTest.start has opened the app once.
 */
package com.gallerio.mobile

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.gallerio.mobile.stubs.Stubs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class AppTest : DeviceTest() {
    /**
     * requireNotNull means the client must answer every request itself, refused ones included with
     * a 403, and never return null to let the WebView load the URL on its own.
     */
    private fun fetch(url: String, method: String = "GET"): WebResourceResponse {
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = method
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val web = device.activity.web
        return requireNotNull(shadowOf(web).webViewClient.shouldInterceptRequest(web, request))
    }

    @Test
    fun servesTheBundledPageAndRefusesEverythingElse() {
        // Opening the app loads the index page from the local https host.
        assertEquals("https://parallax.local/index.html", shadowOf(device.activity.web).lastLoadedUrl)
        val page = fetch("https://parallax.local/index.html")
        assertEquals("text/html", page.mimeType)
        assertTrue(page.data.readBytes().decodeToString().contains("<script src=\"app.js\">"))
        val script = fetch("https://parallax.local/app.js")
        assertEquals("text/javascript", script.mimeType)
        assertTrue(script.data.readBytes().decodeToString().contains("window.parallaxReply"))
        // The bare root also resolves to the HTML page.
        assertEquals("text/html", fetch("https://parallax.local/").mimeType)
        // Another host, plain http, a path climbing out with "..", and a file that doesn't exist
        // are each refused with 403; the URL is the assertion message, so a failure names the
        // case.
        for (refused in listOf("https://example.com/index.html", "http://parallax.local/index.html", "https://parallax.local/../AndroidManifest.xml", "https://parallax.local/missing.js")) {
            assertEquals(refused, 403, fetch(refused).statusCode)
        }
        // Only GET is served: the same page asked for with POST is refused.
        assertEquals(403, fetch("https://parallax.local/index.html", "POST").statusCode)
    }

    @Test
    fun bridgeRepliesThroughParallaxReplyAndTurnsErrorsIntoFailures() {
        // The bridge answers asynchronously, so the test waits until a reply with id 41 has been
        // recorded.
        device.bridge.call(41, "GetBranding", "[]")
        device.until { 41 in device.replies }
        // The reply reaches the page as JavaScript that calls window.parallaxReply with the call
        // id and the value taken out of its wrapper object.
        assertEquals("window.parallaxReply(41,({\"value\":{\"name\":\"Parallax\"}}).value)", shadowOf(device.activity.web).lastEvaluatedJavascript)
        val unknown = obj("NoSuchMethod")
        assertEquals(false, unknown.getBoolean("ok"))
        assertEquals("Эта функция ещё не перенесена", unknown.getString("error"))
        // A call without its argument throws inside execute; the page still gets a failure.
        assertEquals("Не удалось выполнить действие", obj("SetSettings").getString("error"))
        // The cabinet's status reaches the page with its own message.
        Stubs.cabinet.data.clear()
        signIn()
        // With the stub cabinet's data cleared, the balance route answers 404, and the page gets
        // both the status and a message naming it.
        val missing = obj("CabinetCall", "GET", "/cabinet/balance")
        assertEquals(404, missing.getInt("status"))
        assertEquals("Кабинет вернул HTTP 404", missing.getString("error"))
    }

    @Test
    fun answersAppInfo() {
        assertEquals("1.0.0", device.call("GetVersion"))
        assertEquals("android", device.call("GetPlatform"))
        val hwid = device.call("GetHwid") as String
        // The hardware id is 16 lowercase hex digits, and the reopen below shows it stays the same
        // across a restart.
        assertTrue(hwid.matches(Regex("[0-9a-f]{16}")))
        assertEquals(true, device.call("XrayExists"))
        assertEquals(true, obj("FrontendReady").getBoolean("ok"))
        assertEquals(false, device.call("CabinetAuthenticated"))
        assertEquals("auth", device.call("CabinetStartupChoice"))
        assertEquals(0, array("GetLogEntries").length())
        val snapshot = obj("GetStartupSnapshot")
        assertEquals(0, snapshot.getJSONArray("subscriptions").length())
        // The proxy password is already in the first startup snapshot, because it is generated
        // when settings are first read.
        assertTrue(snapshot.getJSONObject("settings").has("proxyPassword"))
        device.open()
        assertEquals(hwid, device.call("GetHwid"))
    }

    @Test
    fun startPromptsOnceChecksForUpdatesAndPassesKeysToThePage() {
        // The background-work prompt appears on the first open, done in DeviceTest.start.
        val prompt = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(prompt)
        assertEquals("Разрешить работу VPN в фоне?", shadowOf(prompt).title)
        // The update status reads "checking" until the check finishes, so the test waits for it to
        // change.
        device.until { obj("GetAppUpdateStatus").getString("state") != "checking" }
        assertEquals("available", obj("GetAppUpdateStatus").getString("state"))
        device.back()
        // Back and resume reach the page as events, read here from the last one recorded.
        assertEquals("keydown", device.events.last().name)
        device.resume()
        assertEquals("vpnclient-native-resume", device.events.last().name)
        // After the dialog record is reset, a reopen shows no prompt, so it is asked only once.
        ShadowAlertDialog.reset()
        device.open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun opensOnlyHttpsLinks() {
        // An accepted link is opened by an intent whose data is the link; settle lets the posted
        // start run before it is read.
        assertEquals(true, obj("OpenExternal", "https://parallax.example/help").getBoolean("ok"))
        device.settle(50)
        assertEquals("https://parallax.example/help", device.opened.last().dataString)
        // Plain http, a link with user info and a non-https scheme are refused both through the
        // bridge call and through openExternal directly.
        for (link in listOf("http://parallax.example", "https://user@parallax.example", "intent://x")) {
            assertEquals(link, "Недопустимая ссылка", obj("OpenExternal", link).getString("error"))
            assertFalse(JSONObject(device.bridge.openExternal(link)).getBoolean("ok"))
        }
        assertEquals(true, JSONObject(device.bridge.openExternal("https://t.me/ParallaxLoginBot")).getBoolean("ok"))
        assertEquals(true, obj("OpenBatterySettings").getBoolean("ok"))
        device.settle(50)
        // Battery settings open with a package URI naming this app.
        assertEquals("package:com.gallerio.mobile", device.opened.last().dataString)
    }
}
