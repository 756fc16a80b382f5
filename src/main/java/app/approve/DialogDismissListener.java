/*
 * Click handler that closes a dialog and then runs a callback.
 */
package app.approve;

import android.app.Dialog;
import android.view.View;

import functions.ActionCallback;

public final class DialogDismissListener implements View.OnClickListener {
    public final ActionCallback callback;
    public final Dialog dialog;

    public DialogDismissListener(Dialog dialog, ActionCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The dialog is dismissed before the callback runs, so the callback sees it already
        // closed.
        this.dialog.dismiss();
        this.callback.invoke();
    }
}
