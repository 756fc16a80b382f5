/*
 * Sends a JSON string by HTTPS POST to a fixed host plus the given path and maps the reply to an
 * AuthOutcome. send opens the connection and disconnects it once exchange returns or throws, while
 * exchange writes the body, reads the status and turns any IOException into NetworkErrorResult.
 */
package app.auth

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Низкоуровневый POST JSON на auth-сервер + классификация ответа в AuthOutcome.
 * Возвращает Ok(json) для 200, иное — типизированный исход, IOException — NetworkErrorResult.
 */
class AuthPostRequest(val path: String, val body: String) {
    suspend fun send(): AuthOutcome {
        val conn: HttpsURLConnection =
            try {
                URL("https://auth.provider.example$path").openConnection() as HttpsURLConnection
            } catch (e: IOException) {
                return NetworkErrorResult
            }
        try {
            return exchange(conn)
        } finally {
            conn.disconnect()
        }
    }

    /** Шаги 2–6: настроить соединение, отправить тело через OutputStream,
     *  классифицировать ответ. */
    private fun exchange(conn: HttpsURLConnection): AuthOutcome {
        try {
            conn.apply {
                requestMethod = "POST"; doOutput = true; useCaches = false
                // With redirects off, any 3xx reply reaches the else branch and becomes
                // FallbackResult.
                instanceFollowRedirects = false
                connectTimeout = 10_000; readTimeout = 10_000
                setRequestProperty("Content-Type", "application/json")
            }
            val bytes = body.toByteArray(Charsets.UTF_8)
            // The length is the UTF-8 byte count, not the character count ("é" is two bytes), and
            // it must be set before outputStream is opened.
            conn.setFixedLengthStreamingMode(bytes.size)
            conn.outputStream.use { it.write(bytes) }

            return when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {   // 200
                    // A null text or an unparsable body gives FallbackResult instead of Ok.
                    val text = StreamUtils.readStringLimited(conn.inputStream, 64 * 1024)
                    val json = text?.let {
                        try { JSONObject(it) } catch (e: Exception) { null }
                    }
                    if (json != null) Ok(json) else FallbackResult
                }
                HttpURLConnection.HTTP_FORBIDDEN, HttpURLConnection.HTTP_UNAUTHORIZED ->
                    UnauthorizedResult   // 403/401 — один исход
                // 429 — отдельный исход, не 401.
                429 -> RateLimitedResult
                400 -> {                 // поле "error" == "clock" — расхождение часов
                    // errorStream may be null, leaving err null, so the reply is FallbackResult.
                    val text = conn.errorStream?.let { StreamUtils.readStringLimited(it, 64 * 1024) }
                    val err = text?.let {
                        try { JSONObject(it) } catch (e: Exception) { null }
                    }?.optString("error")
                    if (err == "clock") ClockSkewResult else FallbackResult
                }
                else -> FallbackResult
            }
        } catch (e: IOException) {
            return NetworkErrorResult
        }
    }
}
