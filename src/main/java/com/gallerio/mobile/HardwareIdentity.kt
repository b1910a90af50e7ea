/*
 * Builds a stable identifier of 16 lowercase hex characters for the device. A well-formed Android
 * ID that is not all zeros is hashed directly. Otherwise a random 16-byte value is read from a
 * file in the given no-backup directory, or created there on first use, and is hashed the same
 * way. Access to that file is serialized on one lock so that concurrent callers in this process
 * share a single stored value.
 */
package com.gallerio.mobile

import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom

object HardwareIdentity {
    // Android ID value shared by many devices, so it cannot identify one
    private const val BROKEN_ANDROID_ID = "9774d56d682e549c"
    private const val IDENTITY_FILE_NAME = "parallax_device_identity"
    private const val IDENTITY_BYTES = 16
    // Number of digest bytes kept in the resulting hex identifier
    private const val HARDWARE_ID_BYTES = 8

    private val fallbackLock = Any()
    private val androidIdFormat = "[A-Fa-f0-9]{1,16}".toRegex()

    fun getOrCreate(androidId: String?, noBackupDirectory: File): String {
        // A null or blank ID fails the format check below and takes the file fallback.
        val normalizedId = androidId?.trim().orEmpty()
        if (
            androidIdFormat.matches(normalizedId) &&
            normalizedId.any { it != '0' } &&
            !normalizedId.equals(BROKEN_ANDROID_ID, ignoreCase = true)
        ) {
            return digest(normalizedId.toByteArray(Charsets.UTF_8))
        }

        // No usable Android ID: fall back to random bytes persisted in the no-backup directory
        return synchronized(fallbackLock) {
            val identityStore = AtomicFile(
                File(noBackupDirectory, IDENTITY_FILE_NAME)
            )
            val identity = try {
                identityStore.readFully()
            } catch (exception: FileNotFoundException) {
                // A FileNotFoundException while the file exists means it cannot be read rather
                // than that it is absent, so the exception is rethrown instead of overwriting the
                // stored identity.
                if (identityStore.baseFile.exists()) {
                    throw exception
                }
                if (!noBackupDirectory.isDirectory && !noBackupDirectory.mkdirs()) {
                    throw IOException("Не удалось сохранить идентификатор устройства")
                }
                ByteArray(IDENTITY_BYTES)
                    .also(SecureRandom()::nextBytes)
                    .also { bytes ->
                        val stream = identityStore.startWrite()
                        try {
                            stream.write(bytes)
                            identityStore.finishWrite(stream)
                        } catch (exception: Exception) {
                            identityStore.failWrite(stream)
                            throw exception
                        }
                        // Reading the file back confirms the write took effect before an
                        // identifier is derived from it.
                        if (!identityStore.readFully().contentEquals(bytes)) {
                            throw IOException("Не удалось сохранить идентификатор устройства")
                        }
                    }
            }
            // Rejects a stored value of any other length.
            if (identity.size != IDENTITY_BYTES) {
                throw IOException("Повреждён идентификатор устройства")
            }
            digest(identity)
        }
    }

    private fun digest(bytes: ByteArray): String {
        // Keeps the first 8 digest bytes as two-digit hex each. Masking with 0xff turns a byte of
        // -1 into "ff" rather than a negative number.
        return MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .take(HARDWARE_ID_BYTES)
            .joinToString(separator = "") { byte ->
                "%02x".format(byte.toInt() and 0xff)
            }
    }
}
