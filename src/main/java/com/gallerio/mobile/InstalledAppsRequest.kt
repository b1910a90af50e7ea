/*
 * Builds the list of launchable apps other than this one and hands it to the web page as a DOM
 * event. The query, filtering, label sort and JSON building all run inside runCatching, so a
 * failure becomes an error string naming the exception class instead of escaping. The event
 * carries requestId either way, so the page can match the reply to its request.
 */
package com.gallerio.mobile

import android.content.Intent
import android.content.pm.ApplicationInfo
import org.json.JSONArray
import org.json.JSONObject

class InstalledAppsRequest(
    private val requestId: String,
    private val activity: MainActivity,
    private val includeSystem: Boolean,
) {
    suspend fun run() {
        val apps = runCatching {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            activity.packageManager.queryIntentActivities(intent, 0)
                .map { it.activityInfo.applicationInfo }
                .distinctBy { it.packageName }
                .filter { it.packageName != activity.packageName }
                .filter { includeSystem || (it.flags and ApplicationInfo.FLAG_SYSTEM) == 0 }
                .sortedWith(AppLabelComparator(activity))
                .fold(JSONArray()) { result, app ->
                    result.put(
                        JSONObject()
                            .put("path", app.packageName)
                            .put("name", activity.packageManager.getApplicationLabel(app).toString())
                            .put(
                                "isSystemApp",
                                (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                            ),
                    )
                }
        }
        val detail = JSONObject().put("requestId", requestId)
        apps.onSuccess { detail.put("apps", it) }
        apps.onFailure {
            detail.put(
                "error",
                "Android не смог прочитать список приложений: ${it.javaClass.simpleName}",
            )
        }
        // WebView.evaluateJavascript must run on the UI thread, so the call is posted to the view.
        activity.web.post {
            activity.web.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('vpnclient-android-apps',{detail:$detail}))",
                null,
            )
        }
    }
}
