/*
 * Stand-ins for the parts of Android that Robolectric (the host here) lacks, registered for every
 * run through robolectric.properties:
 * - ShadowVpnBuilder: the VPN interface. VpnService.Builder keeps the session, addresses, routes,
 *   DNS servers and apps left outside, and establish() gives a descriptor for a tun stand-in file,
 *   or null while the app holds no VPN consent, as on a device.
 * - ShadowPackageArchive: the package parser's signature check. Robolectric reads a package
 *   archive's manifest but can't read its signature; this checks the APK's v1 (JAR) signature
 *   with the JVM and reports its signer, or no certificates; ShadowDeviceSigningInfo then lets
 *   SigningInfo report that signer (Robolectric's own SigningInfo keeps none).
 * - ShadowPageWebView: the page's JavaScript engine. Robolectric keeps only the last script given
 *   to evaluateJavascript; this keeps each one, for the driver that plays the page.
 * - ShadowTileHost: the system UI that hosts the quick-settings tile, which starts the activity
 *   behind startActivityAndCollapse(PendingIntent).
 */
package com.gallerio.mobile.stubs

import android.app.PendingIntent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningDetails
import android.content.pm.SigningInfo
import android.content.pm.parsing.result.ParseInput
import android.content.pm.parsing.result.ParseResult
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.service.quicksettings.TileService
import android.webkit.ValueCallback
import android.webkit.WebView
import java.io.File
import java.util.Collections
import java.util.jar.JarFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTileService
import org.robolectric.shadows.ShadowWebView

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    /** What the last established interface was built with. */
    class Interface(val session: String, val addresses: List<String>, val routes: List<String>, val dnsServers: List<String>, val disallowed: List<String>)

    companion object {
        @Volatile
        var last: Interface? = null
    }

    @RealObject
    private lateinit var builder: VpnService.Builder
    private var session = ""
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private val disallowed = mutableListOf<String>()

    @Implementation
    fun setSession(session: String): VpnService.Builder = builder.also { this.session = session }

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder.also { addresses += "${numeric(address)}/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder.also { routes += "${numeric(address)}/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder.also { dnsServers += numeric(address) }

    @Implementation
    fun addDisallowedApplication(packageName: String): VpnService.Builder = builder.also { disallowed += packageName }

    @Implementation
    fun establish(): ParcelFileDescriptor? {
        val context = RuntimeEnvironment.getApplication()
        if (VpnService.prepare(context) != null) return null
        last = Interface(session, addresses.toList(), routes.toList(), dnsServers.toList(), disallowed.toList())
        return ParcelFileDescriptor.open(
            File(context.cacheDir, "tun0"),
            ParcelFileDescriptor.MODE_READ_WRITE or ParcelFileDescriptor.MODE_CREATE,
        )
    }

    /** Android takes only numeric addresses here and refuses anything else. */
    private fun numeric(address: String): String {
        val ipv4 = Regex("""(\d{1,3})(\.\d{1,3}){3}""").matches(address) && address.split('.').all { it.toInt() <= 255 }
        val ipv6 = address.contains(':') && Regex("[0-9A-Fa-f:.]+").matches(address)
        require(ipv4 || ipv6) { "Bad address" }
        return address
    }
}

@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
class ShadowPackageArchive {
    companion object {
        @JvmStatic
        @Implementation
        fun verify(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int): ParseResult<SigningDetails> =
            signers(input, apkPath)

        @JvmStatic
        @Implementation
        fun unsafeGetCertsWithoutVerification(input: ParseInput, apkPath: String, minSignatureSchemeVersion: Int): ParseResult<SigningDetails> =
            signers(input, apkPath)

        private fun signers(input: ParseInput, apkPath: String): ParseResult<SigningDetails> {
            val signers = runCatching {
                JarFile(apkPath, true).use { jar ->
                    val entry = jar.getJarEntry("AndroidManifest.xml")
                    // The JVM checks an entry's signature while it is read to the end.
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.map { Signature(it.signerCertPath.certificates.first().encoded) }
                }
            }.getOrNull()
            if (signers.isNullOrEmpty()) return input.error(PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES, "$apkPath has no certificates")
            return input.success(SigningDetails(signers.toTypedArray(), SigningDetails.SignatureSchemeVersion.JAR))
        }
    }
}

/** Lets SigningInfo answer from the signing details it is built with, as on a device. */
@Implements(SigningInfo::class)
class ShadowDeviceSigningInfo

@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    companion object {
        val scripts: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
    }
}

@Implements(TileService::class)
class ShadowTileHost : ShadowTileService() {
    @Implementation(minSdk = 34)
    fun startActivityAndCollapse(pendingIntent: PendingIntent) {
        pendingIntent.send()
    }
}
