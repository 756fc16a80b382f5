package app.cancel;

import android.os.CancellationSignal;

public final class CancelToken {
    public boolean canceled;
    public CancellationSignal signal;

    /**
     * Only the first call sets canceled and cancels the signal; later calls return at once, and
     * threads waiting on this object are notified.
     */
    public final void cancel() {
        CancellationSignal localSignal;
        synchronized (this) {
            if (canceled) {
                return;
            }
            canceled = true;
            localSignal = signal;
        }

        // The signal is cancelled outside the lock; waiters are woken up even if that throws.
        try {
            if (localSignal != null) {
                localSignal.cancel();
            }
        } finally {
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
