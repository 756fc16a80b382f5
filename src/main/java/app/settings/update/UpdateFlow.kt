/*
 * Downloads the given update on the IO dispatcher and installs it only if a file comes back.
 * Either way it clears granted, puts a status string in errorMessage and then invokes host, so the
 * callback runs after the fields are set.
 */
package app.settings.update

import app.update.DownloadUpdate
import app.update.UpdateInfo
import app.update.installUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.R

class UpdateFlow(
    private val holder: UnknownSourcesController,
    private val info: UpdateInfo,
) {
    suspend fun run() {
        val file = withContext(Dispatchers.IO) { DownloadUpdate(holder.activity, info).run() }
        // A null file stands for every download or verification failure, so no install is
        // attempted.
        if (file == null) {
            holder.granted = false
            holder.errorMessage = holder.activity.getString(R.string.unknown_sources_update_error)
            holder.host.invoke()
            return
        }
        val installed = withContext(Dispatchers.IO) { installUpdate(holder.activity, file) }
        holder.granted = false
        holder.errorMessage = holder.activity.getString(
            if (installed) R.string.unknown_sources_update_installing
            else R.string.unknown_sources_update_error,
        )
        holder.host.invoke()
    }
}
