/*
 * Fetches update info on the IO dispatcher, stores it (null on failure) in the holder, marks the
 * check done, then calls host.
 */
package app.settings.update

import app.update.FetchLatestInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadUpdateInfo(private val holder: UnknownSourcesController) {
    suspend fun run() {
        holder.update = withContext(Dispatchers.IO) { FetchLatestInfo().run() }
        holder.pending = false
        holder.updateChecked = true
        holder.host.invoke()
    }
}
