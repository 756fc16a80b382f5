package viewcompat

import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import java.lang.ref.WeakReference

/** Told when a view's owner starts and stops. */
interface ViewLifecycleListener {
    fun onStart()

    fun onStop()
}

/** Dispatches a key event on the platform's own path. */
fun interface KeyDispatcher {
    fun dispatch(event: KeyEvent): Boolean
}

/** Per-decor key state kept in a view tag below API 28. */
class KeyEventDispatchState {
    var pendingView: View? = null
    var keyTargets: SparseArray<WeakReference<View>>? = null
    var lastEvent: WeakReference<KeyEvent>? = null
}

object KeyEventHelper {
    /** Hands an event that the window left unhandled to the view; true when the view took it. */
    fun dispatchToView(view: View?, event: KeyEvent): Boolean = view?.dispatchKeyEvent(event) ?: false
}
