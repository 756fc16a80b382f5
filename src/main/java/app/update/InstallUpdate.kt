package app.update

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import androidx.core.content.ContextCompat
import app.approve.AuthPrefs
import java.io.File

/**
 * Hands the APK to a PackageInstaller session. False when the session could not be written or
 * committed; the installer's answer arrives later at [InstallResultReceiver].
 */
fun installUpdate(activity: Activity, file: File): Boolean = try {
    val context = activity.applicationContext
    val installer = context.packageManager.packageInstaller
    val sessionId = installer.createSession(
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL),
    )
    installer.openSession(sessionId).use { session ->
        session.openWrite("update.apk", 0, file.length()).use { out ->
            file.inputStream().use { it.copyTo(out) }
            session.fsync(out)
        }
        val action = context.packageName + ".INSTALL_RESULT"
        ContextCompat.registerReceiver(context, InstallResultReceiver(), IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
        val result = PendingIntent.getBroadcast(
            context,
            sessionId,
            Intent(action).setPackage(context.packageName),
            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session.commit(result.intentSender)
    }
    true
} catch (e: Exception) {
    false
}

/** Takes the installer's status: asks the user where it must, and stores a failure for settings. */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // an answer without a status tells nothing to act on
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return
            }
            PackageInstaller.STATUS_SUCCESS -> Unit
            else -> AuthPrefs.prefs(context).edit().putInt("install_failure", status).apply()
        }
        context.unregisterReceiver(this)
    }
}
