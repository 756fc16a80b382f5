/*
 * Builds the extra status items on the Default dispatcher, stores them in extraItems, then
 * refreshes the info.
 */
package app.approve

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.zenrimex.auth.SettingsActivity

suspend fun SettingsActivity.loadSettings() {
    extraItems = withContext(Dispatchers.Default, StatusItemsLoader(this@loadSettings, null) as suspend kotlinx.coroutines.CoroutineScope.() -> List<*>)
    refreshInfo(false)
}
