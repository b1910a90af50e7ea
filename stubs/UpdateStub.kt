/*
 * Stand-in for the update server (served by Stubs): the manifest at
 * https://profile.app.example/mobile/latest.json and the APK under
 * https://profile.updates.example/mobile/. The APK is one this stub builds: a package
 * com.gallerio.mobile with the stub's versionCode, made by aapt and signed with a key the stub makes
 * (keytool); the manifest's sha256 and signerSha256 are computed from that file and key.
 */
package com.gallerio.mobile.stubs

import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipFile
import jdk.security.jarsigner.JarSigner
import org.json.JSONObject

/**
 * Serves the update manifest and APK by host and path. The first request for each versionCode
 * builds the APK with aapt and signs it with a key that keytool creates once; both are kept as
 * files under dir. The manifest's sha256 hashes the APK bytes (the hex string is reversed when
 * wrongSha256 is set), and signerSha256 hashes the signing certificate.
 */
class UpdateStub(private val dir: File) : StubHost {
    var versionCode = 2L
    var versionName = "1.1.0"
    /** When set, the manifest names a SHA-256 that is not the APK's. */
    var wrongSha256 = false

    @Synchronized
    fun reset() {
        versionCode = 2L
        versionName = "1.1.0"
        wrongSha256 = false
    }

    @Synchronized
    override fun answer(request: StubRequest): StubReply {
        val apk = apk()
        return when {
            request.host == "profile.app.example" && request.path == "/mobile/latest.json" -> {
                val sha256 = hex(MessageDigest.getInstance("SHA-256").digest(apk.readBytes()))
                StubReply(
                    200,
                    JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                        .put("apkUrl", "https://profile.updates.example/mobile/${apk.name}")
                        .put("sha256", if (wrongSha256) sha256.reversed() else sha256)
                        .put("signerSha256", hex(MessageDigest.getInstance("SHA-256").digest(signer().certificate.encoded)))
                        .put("notes", "Исправления и улучшения"),
                )
            }
            request.host == "profile.updates.example" && request.path == "/mobile/${apk.name}" ->
                StubReply(200, apk.readBytes(), "application/vnd.android.package-archive")
            else -> StubReply(404, JSONObject().put("detail", "Не найдено"))
        }
    }

    private fun apk(): File {
        val target = File(dir, "parallax-$versionCode.apk")
        if (target.isFile) return target
        dir.mkdirs()
        val manifest = File(dir, "AndroidManifest.xml")
        manifest.writeText(
            """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.gallerio.mobile" """ +
                """android:versionCode="$versionCode" android:versionName="$versionName"><application android:label="Parallax"/></manifest>""",
        )
        val unsigned = File(dir, "unsigned.apk")
        run("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", unsigned.path)
        ZipFile(unsigned).use { zip -> target.outputStream().use { JarSigner.Builder(signer()).build().sign(zip, it) } }
        return target
    }

    private fun signer(): KeyStore.PrivateKeyEntry {
        val store = File(dir, "signer.p12")
        if (!store.isFile) {
            run(
                File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair", "-keystore", store.path,
                "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "updates", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=Parallax updates",
            )
        }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "changeit".toCharArray()) } }
        return keys.getEntry("updates", KeyStore.PasswordProtection("changeit".toCharArray())) as KeyStore.PrivateKeyEntry
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command.first()}: $output" }
    }

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }
}
