package app.update

import android.app.Activity
import android.content.pm.PackageManager
import app.ui.compat.CompatHelper
import java.io.File
import java.security.MessageDigest

object ApkVerifier {
    /**
     * True when the downloaded archive is this app at the announced version code, signed only by
     * the announced certificate (its SHA-256 in lowercase hex).
     */
    fun verifyDownloadedApk(activity: Activity, file: File, info: UpdateInfo): Boolean {
        val archive = activity.packageManager
            .getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
        if (archive.packageName != activity.packageName || archive.longVersionCode != info.versionCode) return false
        val signers = archive.signingInfo?.apkContentsSigners ?: return false
        return signers.isNotEmpty() && signers.all {
            CompatHelper.toHexString(MessageDigest.getInstance("SHA-256").digest(it.toByteArray())) == info.signer
        }
    }
}
