/*
 * Builds the dialogs and the device description used by the auth screens. showUnlinkDialog stacks
 * a confirm and a cancel button in a plain Dialog. Confirm goes through a DialogDismissListener
 * that holds the dialog and a ScopedLaunchAction built from the activity, gate and callback.
 * Cancel goes through ClickDispatcher kind 1 with the dialog. deviceProperties gathers Build
 * fields, the comma-joined ABI list and the core count into a new JSONObject on each call, and
 * deviceSnapshot returns that same result for bind requests.
 */
package app.ui

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Build
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.app.ComponentActivity
import app.approve.DialogDismissListener
import app.approve.ScopedLaunchAction
import app.settings.update.ClickDispatcher
import app.ui.compat.Gate
import functions.ActionCallback
import org.json.JSONObject
import ru.zenrimex.auth.R

object Closeables {

    /** Asks before unlinking; its confirm button runs the unlink, then [onDone]. */
    @JvmStatic
    fun showUnlinkDialog(activity: ComponentActivity, gate: Gate, onDone: ActionCallback) {
        val dialog = Dialog(activity)
        dialog.setTitle(R.string.settings_unlink_title)
        val confirm = Button(activity).apply { setText(R.string.main_unlink) }
        val cancel = Button(activity).apply { setText(android.R.string.cancel) }
        confirm.setOnClickListener(DialogDismissListener(dialog, ScopedLaunchAction(activity, gate, onDone)))
        cancel.setOnClickListener(ClickDispatcher(1, dialog))
        // The buttons are added in order, so confirm sits above cancel.
        dialog.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(confirm)
            addView(cancel)
        })
        dialog.show()
    }

    /** A message with an OK button that calls [onClose]; [cancelable] lets Back close it too. */
    @JvmStatic
    fun showDialog(context: Context, message: String, cancelable: Boolean, onClose: () -> Any?) {
        // The dialog is shown at once. When cancelable is false, Back does not close it, so
        // onClose runs only from OK, and only if OK is pressed.
        AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(android.R.string.ok) { _, _ -> onClose() }
            .show()
    }

    /** This device as Build reports it. */
    @JvmStatic
    fun deviceProperties(): JSONObject = JSONObject()
        .put("manufacturer", Build.MANUFACTURER)
        .put("model", Build.MODEL)
        .put("device", Build.DEVICE)
        .put("product", Build.PRODUCT)
        .put("os", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("abi", Build.SUPPORTED_ABIS.joinToString(","))
        .put("cores", Runtime.getRuntime().availableProcessors())

    /** The device properties sent with a bind request. */
    @JvmStatic
    fun deviceSnapshot(): JSONObject = deviceProperties()
}
