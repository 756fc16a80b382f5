/*
 * Click listener that either runs an ActionCallback (kind 0) or dismisses a Dialog (any other
 * kind), casting the stored target to match. A target of the wrong type for its kind fails with
 * ClassCastException on click.
 */
package app.settings.update;

import android.app.Dialog;
import android.view.View;

public final class ClickDispatcher implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickDispatcher(int kind, Object obj) {
        this.kind = kind;
        this.target = obj;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((functions.ActionCallback) this.target).invoke();
                break;
            default:
                ((Dialog) this.target).dismiss();
                break;

        }
    }
}
