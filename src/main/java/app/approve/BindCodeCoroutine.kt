/*
 * Binds this phone to a login and invite. It requires a secure lock screen, prepares a key tied to
 * an attestation digest on the Default dispatcher, has the activity's gate produce a signed bind
 * body, and posts it to the bind endpoint. Each failed step shows one message and stops there.
 * Only an Ok reply marks the phone as bound, drops any stored code blob and clears both input
 * fields.
 */
package app.approve

import android.app.KeyguardManager
import android.widget.EditText
import app.auth.AuthPostRequest
import app.auth.Ok
import app.auth.ReplyUnauthorized
import app.ui.compat.CompatHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.MainActivity
import ru.zenrimex.auth.R
import java.security.MessageDigest

suspend fun bindCode(
    activity: MainActivity,
    login: String,
    invite: String,
    hwId: String,
) {
    val kgm = activity.getSystemService(KeyguardManager::class.java)
    if (!kgm.isDeviceSecure) {
        activity.showMessage(activity.getString(R.string.error_needs_lock))
        return
    }

    // The digest ties the new key to this login and invite, joined by newlines, and goes to
    // KeyResetCoroutine.
    val attestDigest = MessageDigest.getInstance("SHA-256")
        .digest("zenrimex-attest\n$login\n$invite".toByteArray(Charsets.UTF_8))

    val keyReady = withContext(
        Dispatchers.Default,
        KeyResetCoroutine(attestDigest, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Boolean,
    )
    // A false result from key preparation shows the same lock-screen message as an insecure
    // device.
    if (!keyReady) {
        activity.showMessage(activity.getString(R.string.error_needs_lock))
        return
    }

    val title = activity.getString(R.string.app_name)
    val bind = activity.gate.signedJson<String>(
        title,
        null,
        BindRequestAction(login, invite, hwId, activity),
    )
    // A null body from the gate is reported as a cancellation, and nothing is sent.
    if (bind == null) {
        activity.showMessage(activity.getString(R.string.error_cancelled))
        return
    }

    val reply = withContext(Dispatchers.IO) { AuthPostRequest("/api/v2/phone/bind", bind).send() }
    if (reply !is Ok) {
        // ReplyUnauthorized gets its own delayed message; any other failure gets its reply label.
        val msg = if (reply == ReplyUnauthorized) activity.getString(R.string.error_reply_delayed) else CompatHelper.getReplyLabel(activity, reply)
        activity.showMessage(msg)
        return
    }

    // The flag and the blob removal are two separate edits, and both are queued only after the
    // server accepted the bind.
    AuthPrefs.prefs(activity).edit().putBoolean("bound", true).apply()
    AuthPrefs.prefs(activity).edit().remove("code_blob").apply()
    activity.findViewById<EditText>(R.id.login_input).text.clear()
    activity.findViewById<EditText>(R.id.code_input).text.clear()
    activity.showMessage(activity.getString(R.string.bind_success))
}
