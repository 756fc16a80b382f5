/*
 * Unlinks the device. The gate builds a signed "danger" request while showing the danger reason,
 * and the request is posted to the danger endpoint. On Ok, the device, approve and TOTP keys are
 * deleted from AndroidKeyStore, the auth prefs keep only a new blocked flag, and onDone runs. Any
 * other reply opens a dialog whose task, SignedRequestTask(1), just returns Unit.
 */
package app.approve

import android.content.Context
import app.auth.AuthPostRequest
import app.auth.Ok
import app.ui.Closeables
import app.ui.compat.AuthGate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.R
import java.security.KeyStore

suspend fun unlinkDevice(gate: AuthGate, context: Context, onDone: () -> Any?) {
    val authTitle = context.getString(R.string.settings_unlink_title)
    val authReason = context.getString(R.string.auth_reason_danger)
    // A null from the gate ends the call quietly, with no message and no request.
    val body = gate.signedJson<String>(authTitle, authReason, SignedRequestTask(0)) ?: return
    when (withContext(Dispatchers.IO) { AuthPostRequest("/api/v2/phone/danger", body).send() }) {
        is Ok -> {
            // Delete the device-held keys
            runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                    for (alias in listOf(
                        "zenrimex-go-device",
                        "zenrimex-go-approve",
                    )) {
                        if (containsAlias(alias)) deleteEntry(alias)
                    }
                }
            }
            // The TOTP key is deleted under its own runCatching, so a failure on the first two
            // keys does not skip it.
            runCatching {
                KeyStore.getInstance("AndroidKeyStore").apply {
                    load(null)
                    if (containsAlias("zenrimex-go-totp")) {
                        deleteEntry("zenrimex-go-totp")
                    }
                }
            }
            val prefs = AuthPrefs.prefs(context)
            // SharedPreferences applies clear() before the other changes of the same edit, so
            // blocked survives the wipe.
            prefs.edit().clear().putBoolean("blocked", true).apply()
            onDone()
        }
        else -> {
            val msg = context.getString(R.string.settings_unlink_needs_biometric)
            Closeables.showDialog(context, msg, false, SignedRequestTask(1))
        }
    }
}
