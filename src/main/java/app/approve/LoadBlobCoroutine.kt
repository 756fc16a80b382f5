/*
 * Gets bytes for the stored code blob through the gate, keeps them on the activity and reposts
 * refreshTask on the content view.
 */
package app.approve

import app.settings.update.CallableDispatcher
import ru.zenrimex.auth.MainActivity
import ru.zenrimex.auth.R

suspend fun loadBlob(activity: MainActivity, codeBlob: String) {
    val title = activity.getString(R.string.app_name)
    val blob = activity.gate.signedJson<ByteArray>(title, null, CallableDispatcher(2, codeBlob))
    if (blob == null) {
        activity.showMessage(activity.getString(R.string.error_cancelled))
        return
    }
    activity.codeBlob = blob
    // Removing first leaves only one pending run of refreshTask rather than stacking duplicates.
    activity.contentView().removeCallbacks(activity.refreshTask)
    activity.contentView().post(activity.refreshTask)
}
