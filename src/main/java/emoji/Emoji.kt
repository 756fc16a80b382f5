package emoji

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import provider.EmojiFontRequest

/** Told when emoji data has loaded. */
interface EmojiLoadListener

/** Reads the signatures of a font provider's package. */
open class SignatureResolver(val kind: Int) {
    @Suppress("DEPRECATION")
    open fun getPackageSignatures(packageManager: PackageManager, providerPackage: String): Array<Signature> =
        packageManager.getPackageInfo(providerPackage, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
}

/** API 28 form: the signing certificates of the package. */
class SignatureResolverApi28(kind: Int) : SignatureResolver(kind) {
    override fun getPackageSignatures(packageManager: PackageManager, providerPackage: String): Array<Signature> =
        packageManager.getPackageInfo(providerPackage, PackageManager.GET_SIGNING_CERTIFICATES)
            .signingInfo?.apkContentsSigners ?: emptyArray()
}

/** Loads the emoji font that a request names. */
class FontProviderLoader(val context: Context, val request: EmojiFontRequest)

/** The emoji font source that CompatHelper.createEmojiFontProvider finds. */
class EmojiProvider(val loader: FontProviderLoader)
