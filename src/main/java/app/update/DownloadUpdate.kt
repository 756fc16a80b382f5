/*
 * Downloads the update package into the app cache and keeps it only when its length, SHA-256
 * digest and ApkVerifier check all match the given UpdateInfo. The body is streamed once, with
 * each chunk hashed and written. Any failure deletes the partial file and returns null.
 */
package app.update

import app.ui.compat.ByteEncoderCallback
import ru.zenrimex.auth.SettingsActivity
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class DownloadUpdate(
    private val activity: SettingsActivity,
    private val info: UpdateInfo,
) {
    suspend fun run(): File? {
        val file = File(activity.cacheDir, "update.apk")
        // Removes any earlier copy so a leftover file from a previous run is not kept.
        file.delete()
        val url = URL("https://update.vendor.example/app/auth/app.apk")
        if (url.protocol != "https" || url.host != "update.vendor.example") return null
        val conn = url.openConnection() as HttpURLConnection
        // Redirects are not followed, so a redirect response fails the HTTP_OK check below.
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        var ok = false
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // Content length must be unknown or exactly the announced size
            if (conn.contentLengthLong !in listOf(-1L, info.size)) return null
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            conn.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buf = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        total += n
                        // Stops before writing once the total passes info.size. For example, with
                        // size 1000, a 16384-byte read gives a total of 16384 and ok ends up
                        // false.
                        if (total > info.size) break
                        digest.update(buf, 0, n)
                        output.write(buf, 0, n)
                    }
                }
            }
            // The checks short-circuit, so ApkVerifier only runs on a file whose length and digest
            // already match.
            ok = total == info.size &&
                digest.digest().joinToString("", transform = ByteEncoderCallback(1)) ==
                    info.sha256 &&
                ApkVerifier.verifyDownloadedApk(activity, file, info)
        } catch (_: Exception) {
            ok = false
        } finally {
            conn.disconnect()
        }
        if (!ok) {
            file.delete()
            return null
        }
        return file
    }
}
