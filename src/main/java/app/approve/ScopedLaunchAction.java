package app.approve;

import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.compat.Gate;
import base.BaseActivity;
import concurrent.Launcher;
import core.Unit;
import functions.ActionCallback;

public final class ScopedLaunchAction implements ActionCallback {
    public final BaseActivity context;
    public final Gate gate;
    public final ActionCallback onResult;

    public ScopedLaunchAction(BaseActivity context, Gate gate, ActionCallback onResult) {
        this.context = context;
        this.gate = gate;
        this.onResult = onResult;
    }

    /**
     * Starts the unlink coroutine in the activity's lifecycle scope, so the coroutine is cancelled
     * when the activity is destroyed; always returns Unit.
     */
    @Override
    public final Object invoke() {
        BaseActivity context = this.context;
        // The activity doubles as the coroutine's context argument and as its launch scope.
        Launcher.launch(LifecycleOwnerKt.getLifecycleScope(context), null, new UnlinkDeviceCoroutine(this.gate, context, this.onResult, null), 3);
        return Unit.INSTANCE;
    }
}
