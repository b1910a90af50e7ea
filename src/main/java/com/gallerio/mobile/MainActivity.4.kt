/*
 * Downloads, verifies and hands off an app update APK from inside the activity. downloadAppUpdate
 * runs under appUpdateLock on the IO dispatcher. It takes a cached or freshly fetched manifest and
 * streams the APK into the cache directory, reporting progress through updateState. It then checks
 * the file's size, SHA-256 digest, package name, version code and signing certificate against the
 * manifest. cancelAppUpdate cancels the call held in appUpdateCall, which makes the download's
 * catch block discard the partial file, and installUpdate passes the verified file to the system
 * installer through FileProvider.
 */
package com.gallerio.mobile

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Call
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val lock = Mutex()
    /**
     * Serializes downloads so that only one of them writes the shared target file at a time.
     */
    private val appUpdateLock = Mutex()

    /**
     * Holds the running download so cancelAppUpdate, which takes no lock, can cancel it from
     * another thread; volatile makes the write visible there.
     */
    @Volatile
    private var appUpdateCall: Call? = null

    /**
     * Set by the first download and reused by later downloads and by cancellation to report the
     * pending version and notes.
     */
    @Volatile
    private var appUpdateManifest: JSONObject? = null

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
                updateState("downloading", data = JSONObject().put("version", manifest.getString("versionName")))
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
                                        data = JSONObject()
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

                updateState("verifying", data = JSONObject().put("version", manifest.getString("versionName")))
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
                    data = JSONObject()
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
                        data = JSONObject()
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
            data = JSONObject()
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

}
