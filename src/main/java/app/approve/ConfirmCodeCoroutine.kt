/*
 * Confirms the existing binding with the server. The gate produces a body from
 * SignedRequestTask(2), which builds a signed "confirm" request, and the body is posted to the
 * confirm endpoint on the IO dispatcher. An Ok reply shows the bind success message, and a reply
 * other than Ok or ReplyUnauthorized shows its reply label.
 */
package app.approve

import app.auth.AuthPostRequest
import app.auth.Ok
import app.auth.ReplyUnauthorized
import app.ui.compat.CompatHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.MainActivity
import ru.zenrimex.auth.R

suspend fun confirmCode(activity: MainActivity) {
    val title = activity.getString(R.string.app_name)
    val body = activity.gate.signedJson<String>(title, null, SignedRequestTask(2))
    // A null body from the gate is shown as a cancellation, and no request is sent.
    if (body == null) {
        activity.showMessage(activity.getString(R.string.error_cancelled))
        return
    }
    val reply = withContext(Dispatchers.IO) { AuthPostRequest("/api/v2/phone/confirm", body).send() }
    when {
        reply is Ok -> activity.showMessage(activity.getString(R.string.bind_success))
        // ReplyUnauthorized is treated as unlinked, so the bound flag and stored code blob are both
        // dropped.
        reply == ReplyUnauthorized -> {
            AuthPrefs.prefs(activity).edit().remove("bound").remove("code_blob").apply()
            activity.showMessage(activity.getString(R.string.unlinked))
        }
        else -> activity.showMessage(CompatHelper.getReplyLabel(activity, reply))
    }
}
