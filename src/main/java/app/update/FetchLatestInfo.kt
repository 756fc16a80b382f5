/*
 * Downloads the release manifest, parses it as JSON and returns an UpdateInfo only when the
 * package matches, every field is in range and an ECDSA signature over those fields verifies
 * against the embedded public key. Each failed step, including any exception, returns null. Once
 * the connection is opened, it is disconnected in finally.
 */
package app.update

import android.util.Base64
import app.ui.compat.CompatHelper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

class FetchLatestInfo {
    suspend fun run(): UpdateInfo? {
        val url = URL("https://update.vendor.example/app/auth/latest.json")
        if (url.protocol != "https" || url.host != "update.vendor.example") return null
        val conn = url.openConnection() as HttpURLConnection
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.connectTimeout = 10_000
        conn.readTimeout = 60_000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
            // Manifests larger than 16 KiB are rejected
            val text = conn.inputStream.use { input ->
                val buf = ByteArray(16 * 1024 + 1)
                var n = 0
                // The buffer holds one byte past the limit, so reading until n exceeds 16384
                // catches oversized bodies. A 20000-byte body stops at n = 16385 and yields null,
                // while a body of exactly 16384 bytes keeps reading until end of stream.
                while (n <= 16 * 1024) {
                    val r = input.read(buf, n, buf.size - n)
                    if (r < 0) break
                    n += r
                }
                if (n > 16 * 1024) null else String(buf, 0, n, Charsets.UTF_8)
            } ?: return null
            val obj = try { JSONObject(text) } catch (_: Exception) { return null }
            if (obj.optString("package") != "ru.zenrimex.auth") return null
            // Missing numbers default to -1, which the range checks below reject.
            val code = obj.optLong("version_code", -1)
            val name = obj.optString("version_name")
            val sha256 = obj.optString("sha256")
            val size = obj.optLong("size", -1)
            val signer = obj.optString("signer")
            if (code !in 1..1_000_000) return null
            // The version name must be 1 to 32 letters, digits, dots, underscores or hyphens.
            if (name.isEmpty() || name.length > 32 ||
                !name.all { it.isLetterOrDigit() || it == '.' || it == '_' || it == '-' }
            ) return null
            // Size may be at most 33,554,432 bytes, and DownloadUpdate requires it as the exact
            // expected length.
            if (!CompatHelper.isSha256Hex(sha256) || !CompatHelper.isSha256Hex(signer) ||
                size !in 1..33_554_432
            ) return null
            // Signed payload: the manifest fields joined by newlines
            val payload = buildString {
                appendLine("vendor-app-release")
                appendLine("ru.zenrimex.auth")
                appendLine(code)
                appendLine(name)
                appendLine(sha256)
                appendLine(size)
                // The signer ends the payload without a trailing newline, so any change to field
                // order or separators makes valid signatures fail.
                append(signer)
            }.toByteArray(Charsets.UTF_8)
            val sig = obj.optString("signature")
            // Any failure in key decoding, signature Base64 decoding or verification counts as
            // unsigned.
            val ok = try {
                val key = KeyFactory.getInstance("EC")
                    .generatePublic(
                        X509EncodedKeySpec(
                            Base64.decode(
                                "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEPfB9PksoYOKsTLEP41bgo9jyjU1tC3qYb4nBqg0inG9U4ijFs63i6fPWSWodeEL74UDgAxzg2gapL4PVMfXlRQ==",
                                Base64.NO_WRAP,
                            )
                        )
                    )
                Signature.getInstance("SHA256withECDSA").run {
                    initVerify(key)
                    update(payload)
                    verify(Base64.decode(sig, Base64.NO_WRAP))
                }
            } catch (_: Exception) { false }
            if (!ok) return null
            // Only fields covered by the signature go into the result.
            return UpdateInfo(code, name, sha256, size, signer)
        } catch (_: Exception) {
            return null
        } finally {
            conn.disconnect()
        }
    }
}
