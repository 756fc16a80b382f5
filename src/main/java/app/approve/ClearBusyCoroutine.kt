/*
 * Runs a block, then clears busy and re-renders, even when it throws.
 */
package app.approve

import ru.zenrimex.auth.MainActivity

suspend fun MainActivity.clearBusy(block: suspend () -> Unit) {
    try {
        block()
    } finally {
        busy = false
        render()
    }
}
