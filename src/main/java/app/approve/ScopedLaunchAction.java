/*
 * Callback that launches unlinkDevice in the activity's lifecycle scope, passing on the gate, the
 * activity and the onResult callback. It returns Unit at once, without waiting for the coroutine.
 */
package app.approve;

import androidx.lifecycle.LifecycleOwnerKt;

import androidx.core.app.ComponentActivity;
import app.ui.compat.Gate;
import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import functions.ActionCallback;

public final class ScopedLaunchAction implements ActionCallback {
    public final ComponentActivity context;
    public final Gate gate;
    public final ActionCallback onResult;

    public ScopedLaunchAction(ComponentActivity context, Gate gate, ActionCallback onResult) {
        this.context = context;
        this.gate = gate;
        this.onResult = onResult;
    }

    @Override
    public final Object invoke() {
        ComponentActivity context = this.context;
        // The lifecycle scope ties the coroutine to the activity, so it is cancelled when the
        // activity is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(context), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> UnlinkDeviceCoroutineKt.unlinkDevice(this.gate, context, this.onResult, c));
        return Unit.INSTANCE;
    }
}
