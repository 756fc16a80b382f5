package platform

import android.os.Build

/** The platform's SDK level, read once. */
object SdkVersionCache {
    val version: Int? = Build.VERSION.SDK_INT
}
