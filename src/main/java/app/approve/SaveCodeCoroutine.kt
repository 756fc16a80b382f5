/*
 * Saves the code setting from the settings screen. A new secret first needs ClearKeysCoroutine(2)
 * to return true. CodeSecretTask then builds the signed JSON and local blob through the gate, and
 * the JSON is posted to the code endpoint. Only an Ok reply changes the stored blob; cancellation
 * and failures set extraInfo instead, and every path clears busy and refreshes.
 */
package app.approve

import app.auth.AuthPostRequest
import app.auth.Ok
import app.ui.compat.CompatHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.R
import ru.zenrimex.auth.SettingsActivity

suspend fun SettingsActivity.saveCode(withSecret: Boolean) {
    val ready = if (!withSecret) true else {
        withContext(Dispatchers.Default, ClearKeysCoroutine(2, null) as suspend kotlinx.coroutines.CoroutineScope.() -> Boolean)
    }
    val res = if (!ready) null else {
        gate.signedJson<Pair<String, String>>(
            getString(R.string.app_name),
            null,
            CodeSecretTask(withSecret),
        )
    }
    // Null covers both a failed key clearing and a gate that returned nothing, and both show the
    // cancelled message.
    if (res == null) {
        extraInfo = getString(R.string.error_cancelled)
        busy = false
        refreshInfo(false)
        return
    }

    val (json, blob) = res
    val reply = withContext(Dispatchers.IO) { AuthPostRequest("/api/v2/phone/code", json).send() }
    extraInfo = if (reply is Ok) {
        AuthPrefs.prefs(this).edit().apply {
            // An empty blob means no secret was made, so any older stored blob is removed rather
            // than kept.
            if (blob.isEmpty()) remove("code_blob")
            else putString("code_blob", blob)
        }.apply()
        null
    } else {
        getString(R.string.code_save_failed) + ". " + CompatHelper.getReplyLabel(this, reply)
    }
    busy = false
    refreshInfo(false)
}
